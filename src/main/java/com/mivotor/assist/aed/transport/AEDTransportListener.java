/*
 * Transport callbacks: received bytes, open, close, termination, and reconnect with a timeout.
 */
package com.mivotor.assist.aed.transport;

public interface AEDTransportListener {

    void onMessage(byte[] message);

    void onOpen();

    void onClose();

    void onTerminate();

    void reconnect(double timeout);
}
