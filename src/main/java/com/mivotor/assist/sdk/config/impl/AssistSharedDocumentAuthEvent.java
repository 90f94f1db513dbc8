package com.mivotor.assist.sdk.config.impl;

/**
 * Interface to be called after a user authorises a shared document. This interface must
 * be implemented by the SDK. The rejectDocument and acceptDocument methods must
 * be called by the app developer to reject or accept a shared document.
 */
public interface AssistSharedDocumentAuthEvent {
    /**
     * Should be called to reject the document.
     */
    void rejectDocument();

    /**
     * Should be called to accept the document.
     */
    void acceptDocument();
}
