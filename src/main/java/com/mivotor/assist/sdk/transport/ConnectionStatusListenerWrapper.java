/*
 * Forwards each connection status callback to an optional delegate listener and does nothing when
 * that delegate is null, so callers can fire every callback without checking for a listener first.
 * Each of the four methods passes its arguments through unchanged.
 */
package com.mivotor.assist.sdk.transport;

import com.mivotor.assist.sdk.transport.websocket.WebSocketException;

/**
 * A wrapper for ConnectionStatusListener to avoid about if statement.
 */
class ConnectionStatusListenerWrapper implements ConnectionStatusListener {

    /**
     * May be null; it is fixed at construction and is checked again before every forwarded call.
     */
    private final ConnectionStatusListener delegate;

    ConnectionStatusListenerWrapper(ConnectionStatusListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onDisconnect(WebSocketException reason, Connector connector) {
        if (this.delegate != null) {
            this.delegate.onDisconnect(reason, connector);
        }
    }

    @Override
    public void onConnect() {
        if (this.delegate != null) {
            this.delegate.onConnect();
        }
    }

    @Override
    public void onTerminated(WebSocketException reason) {
        if (this.delegate != null) {
            this.delegate.onTerminated(reason);
        }
    }

    @Override
    public void willRetry(double retryInSeconds, int retryAttemptNumber,
            int maximumRetryAttempts, Connector connector) {
        if (this.delegate != null) {
            this.delegate.willRetry(retryInSeconds, retryAttemptNumber,
                    maximumRetryAttempts, connector);
        }
    }

}
