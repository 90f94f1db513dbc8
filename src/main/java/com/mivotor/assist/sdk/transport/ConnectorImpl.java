/*
 * Connector that passes reconnect and terminate requests straight to the AEDTransport it was built
 * with. On terminate it also tells every observer in the shared list that the transport connection
 * failed.
 */
package com.mivotor.assist.sdk.transport;

import android.util.Log;

import com.mivotor.assist.aed.transport.AEDTransport;

import java.util.List;

class ConnectorImpl implements Connector {

    private static final String TAG = ConnectorImpl.class.getSimpleName();
    private final AEDTransport transport;
    private final List<WebSocketObserver> socketObservers;

    ConnectorImpl(AEDTransport transport,
            List<WebSocketObserver> socketObservers) {
        this.transport = transport;
        // The list is kept by reference, so observers added to it after construction are also
        // notified on terminate.
        this.socketObservers = socketObservers;
    }

    @Override
    public void reconnect(double timeout) {
        this.transport.reconnect(timeout);
    }

    @Override
    public void terminate(Throwable reason) {
        // The transport is terminated first, so observers are told of the failure only after
        // termination has run.
        this.transport.terminate(reason);
        Log.d(TAG, "calling observers");
        for (WebSocketObserver observer : this.socketObservers) {
            observer.onTransportConnectionFailed();
        }
    }
}
