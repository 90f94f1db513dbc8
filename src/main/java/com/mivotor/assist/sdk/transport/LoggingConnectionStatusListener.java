/*
 * Implements ConnectionStatusListener by writing each status change as one debug message under a
 * single logcat tag. It has no other effect, and the connector it receives is only printed, never
 * used.
 */
package com.mivotor.assist.sdk.transport;

import android.util.Log;

import com.mivotor.assist.sdk.transport.websocket.WebSocketException;

/**
 * The ConnectionStatusListener implementation that when triggered will print
 * the message in logcat.
 */
public class LoggingConnectionStatusListener implements ConnectionStatusListener {

    private static final String TAG = "ConnectionStatusLog";

    @Override
    public void onDisconnect(WebSocketException reason, Connector connector) {
        // With %s, a null reason or connector prints as "null" rather than throwing.
        Log.d(TAG, String.format("disconnected because [%s] use [%s] to reconnect.", reason, connector));
    }

    @Override
    public void onConnect() {
        Log.d(TAG, "connected.");
    }

    @Override
    public void onTerminated(WebSocketException reason) {
        Log.d(TAG, String.format("terminated because [%s].", reason));
    }

    @Override
    public void willRetry(double retryInSeconds, int retryAttemptNumber, int maximumRetryAttempts, Connector connector) {
        // %f prints six decimal places, so a retry interval of 2.0 logs as "2.000000".
        Log.d(TAG, String.format("will retry in %f seconds, it will be attempt %d of %d, use connector [%s] to by pass this.",
                retryInSeconds, retryAttemptNumber, maximumRetryAttempts, connector));
    }
}
