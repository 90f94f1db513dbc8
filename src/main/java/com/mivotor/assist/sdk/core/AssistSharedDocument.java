/*
 * Handle to a shared document: id, metadata, and close.
 */
package com.mivotor.assist.sdk.core;

public interface AssistSharedDocument {
    
    int getId();
    
    void close();
    
    String getMetadata();
}
