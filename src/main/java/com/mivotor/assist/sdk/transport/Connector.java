package com.mivotor.assist.sdk.transport;

/**
 * Connector can be used on manually management the lifecycle of Websocket
 * connection.
 */
public interface Connector {

    /**
     * Manually open and connect to the Websocket.
     * 
     * @param timeout
     *            the connection will timeout with given seconds.
     */
    void reconnect(double timeout);

    /**
     * Terminate the connection manually, you may want to re-open the client
     * after termination.
     * 
     * @param reason
     *            the reason for the termination.
     */
    void terminate(Throwable reason);
}
