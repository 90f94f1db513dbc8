/*
 * Static helpers for the agent wire format: a two-byte header giving the message type, followed by
 * a payload. Also converts a pair of bytes to a signed little-endian short.
 */
package com.mivotor.assist.sdk.agent.messages;

import com.mivotor.assist.aed.util.UnsignedShort;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class MessageParser {

    private MessageParser() {}

    public static Message parseMessage(byte[] message) {
        int header = parseMessageHeader(message);
        // The payload is a fresh copy, so changing it leaves the original message array untouched.
        byte[] payload  = parseMessagePayload(message);
        return new Message(header, payload);
    }

    public static int parseMessageHeader(byte[] message) {
        return UnsignedShort.asInteger(message[0], message[1]);
    }

    public static byte[] parseMessagePayload(byte[] message) {
        // Callers must pass at least two bytes. A message of exactly two bytes yields an empty
        // payload.
        return Arrays.copyOfRange(message, 2, message.length);
    }

    public static String parseMessagePayloadAsString(byte[] message) {
        try {
            return new String(parseMessagePayload(message), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // This should never really occur.
            throw new RuntimeException("Exception encoding as UTF-8", e);
        }
    }

    /**
     * byte1 is the low byte. For example, 0xFF, 0x7F give 32767 and 0x00, 0x80 give -32768.
     */
    public static short bytesToShort(byte byte1, byte byte2) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.put(byte1);
        bb.put(byte2);

        return bb.getShort(0);
    }
}
