/*
 * Callback for a session's root topic opening and for its messages.
 */
package com.mivotor.assist.sdk.aed;

/**
 * Told when the root topic of a support session has opened and of each message on it.
 */
public interface AssistAEDListener {

    void onOpened();

    void onAssistMessage(byte[] message);
}
