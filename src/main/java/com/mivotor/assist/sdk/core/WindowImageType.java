/*
 * Image formats whose ids are stored in the byte form UnsignedShort.asBytes returns, fixed when
 * each constant is built.
 */
package com.mivotor.assist.sdk.core;

import com.mivotor.assist.aed.util.UnsignedShort;

public enum WindowImageType {
    PNG(0x0001),
    JPEG(0x0002);
    
    private byte[] typeId;
    
    private WindowImageType(int typeId) {
        this.typeId = UnsignedShort.asBytes(typeId);
    }
    
    public byte[] getId() {
        return typeId;
    }

}
