package com.mivotor.assist.sdk.transport;

/**
 * Observer for the underlying WebSocket connection.
 */
public interface WebSocketObserver {
    
    /**
     * Call when the transport is disconnected.
     */
    void onTransportDisconnected();
    
    
    /**
     * Call when the transport fails.
     * This could be because the number of maximum retries has been exceeded
     * or because the connection attempt failed.
     */
    void onTransportConnectionFailed();
}
