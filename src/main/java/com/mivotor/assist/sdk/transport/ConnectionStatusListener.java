package com.mivotor.assist.sdk.transport;

import com.mivotor.assist.sdk.transport.websocket.WebSocketException;

/**
 * ConnectionStatusListener handles the connection status changes of websocket
 * connection.
 */
public interface ConnectionStatusListener {

    /**
     * If program disconnect caused by exception or exceeded timeout.
     * 
     * @param reason
     *            the reason why the connection is lost.
     * @param connector
     *            use this connector to manage connection.
     */
    void onDisconnect(WebSocketException reason, Connector connector);

    /**
     * Succeed to connect to the websocket
     */
    void onConnect();

    /**
     * Terminated, you may reopen the client, if would like to reconnected.
     * 
     * @param reason
     *            the reason for the termination.
     */
    void onTerminated(WebSocketException reason);
    
    /**
     * The connection status will enter to waiting for retrying.
     * 
     * @param retryInSeconds
     *            retry after the following seconds.
     * @param retryAttemptNumber
     *            current retry attempt number.
     * @param maximumRetryAttempts
     *            maximum retry attempt number.
     * @param connector
     *            use the connector to bypass the waiting.
     */
    void willRetry(double retryInSeconds, int retryAttemptNumber,
            int maximumRetryAttempts, Connector connector);
    
}
