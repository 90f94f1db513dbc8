package com.mivotor.assist.aed.util;

public class UnsignedShort {

    private final int intValue;
    private final byte[] bytes;

    public UnsignedShort(byte[] bytes) {
        this.bytes = bytes;
        this.intValue = asInteger(bytes);
    }

    public UnsignedShort(int intValue) {
        this.intValue = intValue;
        this.bytes = asBytes(intValue);
    }

    /**
     * Gets the signed <code>unsigned short</code> representation of the
     * byte array.
     *
     * @param b the unsigned bytes to convert
     * @return an integer representation of the unsigned short.
     */
    public static int asInteger(byte... b) {
        // Little-endian, with b[0] as the low byte. The masks stop sign extension, so 0xFF 0xFF
        // gives 65535, not -1. Fewer than two bytes throws, and extra bytes are ignored.
        int value = b[0] & 0xFF;
        value |= (b[1] & 0xFF) << 8;
        return value;
    }

    /**
     * Gets the unsigned short byte array representation of a given
     * signed value.
     *
     * @param v the value to convert to bytes
     * @return the representation of the value as an unsigned short
     */
    public static byte[] asBytes(int v) {
        // Only the low 16 bits are kept, so 65536 encodes as 0x00 0x00.
        byte[] result = new byte[2];

        result[0] = (byte) (0xFF & v);
        result[1] = (byte) (0xFF & (v >> 8));

        return result;
    }

    public int getIntValue() {
        return intValue;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
