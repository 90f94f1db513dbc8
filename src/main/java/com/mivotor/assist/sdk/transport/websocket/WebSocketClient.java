/*
 * Wraps one Java-WebSocket connection at a time behind a state machine of DISCONNECTED,
 * CONNECTING, CONNECTED and TERMINATED, all moved under the lock on this client. connect creates
 * an inner Connection, publishes it as current, then blocks; the library's callbacks on that
 * Connection then move the state and forward to the Listener. closeConnection clears the current
 * connection before closing it, so every later callback from the old one fails its isCurrent
 * check. Listener calls are made outside the lock.
 */
package com.mivotor.assist.sdk.transport.websocket;

import android.util.Log;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * One websocket connection, handed on to the Java-WebSocket client. The listener hears of the
 * connection, its messages and its loss, and nothing after disconnect() or terminate().
 */
public class WebSocketClient {

    private static final String TAG = WebSocketClient.class.getSimpleName();

    /**
     * TERMINATED is final: closeConnection never overwrites it, and connect returns at once while
     * in it.
     */
    public enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, TERMINATED
    }

    /**
     * Receives the events of the connection.
     */
    public interface Listener {
        void onConnect();

        void onDisconnect(int code, String message);

        void onMessage(byte[] payload);

        void onMessage(String payload);

        void onError(Exception error);
    }

    /**
     * Static, so it applies to every client; it takes effect on the next wss connect after it is
     * set.
     */
    private static TrustManager[] trustManagers;

    private final URI uri;
    private final Listener listener;
    /**
     * Filled once from extraHeaders; when a name repeats, the last value wins.
     */
    private final Map<String, String> headers = new HashMap<String, String>();
    /**
     * Volatile so isConnected and getConnectionState see the latest value without taking the lock;
     * every write happens under the lock.
     */
    private volatile ConnectionState state = ConnectionState.DISCONNECTED;
    /**
     * The attempt still wanted, written only under the lock; Connection callbacks compare
     * themselves with it and ignore events when they differ.
     */
    private Connection connection;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        // A null list simply means the handshake carries no extra headers.
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                headers.put(header.getName(), header.getValue());
            }
        }
    }

    public static void setTrustManagers(TrustManager[] managers) {
        trustManagers = managers;
    }

    /**
     * Blocks until the connection is open, or reports the failure through onError once the
     * timeout in seconds has passed.
     */
    public void connect(double timeoutSeconds) {
        Connection attempt;
        // The new attempt is made current before the blocking wait, so a disconnect during the
        // wait closes it and the checks below then see it is no longer wanted.
        synchronized (this) {
            if (state == ConnectionState.TERMINATED) {
                return;
            }
            state = ConnectionState.CONNECTING;
            attempt = new Connection(uri, headers);
            connection = attempt;
        }
        boolean opened = false;
        Exception failure = null;
        try {
            // A custom TLS context is built only for wss with trust managers set; otherwise the
            // library's default socket factory is used.
            if ("wss".equals(uri.getScheme()) && trustManagers != null && trustManagers[0] != null) {
                SSLContext context = SSLContext.getInstance("TLS");
                // Null key managers and a null random source let SSLContext fall back to its
                // defaults.
                context.init(null, trustManagers, null);
                attempt.setSocketFactory(context.getSocketFactory());
            }
            // Seconds become milliseconds, with any fraction of a millisecond cut off: 2.5 gives
            // 2500.
            opened = attempt.connectBlocking((long) (timeoutSeconds * 1000), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            failure = e;
        }
        if (!opened) {
            synchronized (this) {
                // Nothing is reported if the attempt was replaced or closed meanwhile, or if its
                // state already left CONNECTING, because whoever changed it decided the outcome.
                if (connection != attempt || state != ConnectionState.CONNECTING) {
                    return;
                }
                state = ConnectionState.DISCONNECTED;
            }
            // Closed outside the lock; its onClose is ignored, because the state is no longer
            // CONNECTED.
            attempt.close();
            // A plain timeout has no exception, so it is reported as a WebSocketException with
            // code 0.
            listener.onError(failure != null ? failure
                    : new WebSocketException(0, "Could not connect to " + uri));
        }
    }

    public boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    public void send(byte[] data) {
        // The field is read once, so a concurrent close that nulls it cannot strike between the
        // check and the send.
        Connection current = connection;
        // Data is dropped without notice when not connected, and a failed send is only logged, so
        // callers get no signal of the loss.
        if (current != null && isConnected()) {
            try {
                current.send(data);
            } catch (Exception e) {
                Log.w(TAG, "Could not send on the websocket", e);
            }
        }
    }

    /**
     * Closes the connection; a later connect() may open it again.
     */
    public void disconnect() {
        closeConnection(ConnectionState.DISCONNECTED);
    }

    /**
     * Closes the connection for good.
     */
    public void terminate() {
        closeConnection(ConnectionState.TERMINATED);
    }

    public ConnectionState getConnectionState() {
        return state;
    }

    private void closeConnection(ConnectionState newState) {
        Connection current;
        // Only the state change and the swap of the field happen under the lock; close runs
        // outside it, and the cleared field makes the old connection's onClose skip onDisconnect.
        synchronized (this) {
            // Keeps TERMINATED, so a disconnect after terminate leaves the client terminated.
            if (state != ConnectionState.TERMINATED) {
                state = newState;
            }
            current = connection;
            connection = null;
        }
        if (current != null) {
            current.close();
        }
    }

    /**
     * Reports the library's events of the current connection only, and only while it is wanted.
     */
    private final class Connection extends org.java_websocket.client.WebSocketClient {

        Connection(URI uri, Map<String, String> headers) {
            super(uri, headers);
            // The keep-alive is the wrapper's own ping.
            setConnectionLostTimeout(0);
        }

        private boolean isCurrent() {
            // Compares by identity with the field that connect replaces and closeConnection
            // clears.
            return connection == this;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            synchronized (WebSocketClient.this) {
                // Only the current attempt, while still CONNECTING, may become CONNECTED; an open
                // arriving after a disconnect or a newer connect is ignored.
                if (!isCurrent() || state != ConnectionState.CONNECTING) {
                    return;
                }
                state = ConnectionState.CONNECTED;
            }
            // Called outside the lock, so a listener that blocks does not hold up other threads
            // waiting on the client.
            listener.onConnect();
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            if (isCurrent() && isConnected()) {
                // Copies the bytes from the buffer's position to its limit into an array sized to
                // fit.
                byte[] payload = new byte[bytes.remaining()];
                bytes.get(payload);
                // The library drops the connection on any exception a message handler throws.
                try {
                    listener.onMessage(payload);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Could not handle a websocket message", e);
                }
            }
        }

        @Override
        public void onMessage(String message) {
            if (isCurrent() && isConnected()) {
                listener.onMessage(message);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            synchronized (WebSocketClient.this) {
                // Only a connection that reached CONNECTED reports a disconnect: failed attempts
                // are reported by connect, and requested closes are reported nowhere.
                if (!isCurrent() || state != ConnectionState.CONNECTED) {
                    return;
                }
                state = ConnectionState.DISCONNECTED;
            }
            listener.onDisconnect(code, reason);
        }

        @Override
        public void onError(Exception ex) {
            // A failed connect is reported by connect(); a broken connection by onClose, which
            // the library calls after this.
            Log.w(TAG, "Websocket error: " + ex.getMessage());
        }
    }
}
