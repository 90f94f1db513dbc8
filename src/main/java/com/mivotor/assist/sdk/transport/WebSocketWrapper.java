package com.mivotor.assist.sdk.transport;

import android.os.StrictMode;
import android.util.Log;

import com.mivotor.assist.aed.transport.AEDTransport;
import com.mivotor.assist.aed.transport.AEDTransportListener;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.transport.websocket.WebSocketClient;
import com.mivotor.assist.sdk.transport.websocket.WebSocketException;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.TrustManager;

import org.apache.http.message.BasicNameValuePair;

/**
 * Implementation of {@link AEDTransport} which uses the PW Assist
 * {@link WebSocketClient} class.
 */
public final class WebSocketWrapper implements WebSocketClient.Listener,
        AEDTransport {

    private static final String TAG = WebSocketWrapper.class.getSimpleName();
    /**
     * Code reported when an error occurs on an already open connection.
     */
    private static final int CLOSE_CANNOT_CONNECT = 0;
    /**
     * Code used for termination, including when the retry limit is exceeded.
     */
    private static final int CLOSE_CONNECTION_LOST = -2;
    private static final byte PING_MESSAGE_ID = 100;
    /**
     * 200 does not fit a signed byte, so the stored value is -56.
     */
    private static final byte PONG_MESSAGE_ID = (byte) 200;
    /**
     * In seconds. It is scheduled as 10000 ms, which is both the ping period and the pong
     * deadline.
     */
    private static final double PING_INTERVAL = 10;

    private WebSocketClient webSocket;
    private final ReentrantLock connectAttemptLock = new ReentrantLock();
    private AEDTransportListener listener;
    private List<WebSocketObserver> webSocketObservers = new ArrayList<WebSocketObserver>();

    private final AssistConfig config;
    /**
     * Counts reconnect attempts since the last received message. ponged() resets it to 0.
     */
    private AtomicInteger retryAttemptCount = new AtomicInteger(0);
    private AtomicBoolean inConnection = new AtomicBoolean(false);

    private final Double[] retryIntervals;
    private final Double[] reconnectTimeouts;
    private final Object lock = new Object();
    private Timer timer = new Timer(
            "WebSocketWrapperTimerThread");
    private TimerTask reconnectTask;
    private TimerTask pingTask;
    private boolean pongReceived = false;
    private ConnectionStatusListener connectionStatusListener;

    /**
     * Reconnection attempts: The number of attempts is determined by the
     * number of intervals configured. Each interval is the delay in seconds
     * before the corresponding attempt is made. So if three retries were
     * wanted, with 2, 3 and 5 second gaps respectively, then the configuration
     * would be:
     * <pre>
     * <code>
     * retryIntervals = {2d, 3d, 5d};
     * </code>
     * </pre>
     * Reconnection timeouts: The connection timeout when reconnecting is
     * taken from the reconnectTimeouts array entry for the reconnect attempt
     * number. If the array has no entry for the attempt number then the last
     * array entry is used. If no timeouts are configured a single timeout of
     * 5 seconds is used.
     * 
     * @param config
     *            the {@link AssistConfig} object with connection details.
     */
    public WebSocketWrapper(AssistConfig config) {
        this.config = config;

        Double[] configRetryIntervals = config.getConnectionProfile()
                .getRetryIntervals();
        // With no intervals configured, the first close that reaches the retry check terminates
        // instead of retrying.
        retryIntervals = (configRetryIntervals == null ? new Double[] {}
                : configRetryIntervals);

        Double[] configTimeouts = config.getConnectionProfile()
                .getReconnectTimeouts();
        // Each entry is the connect timeout for a reconnect attempt. The default is a single
        // 5-second timeout.
        reconnectTimeouts = (configTimeouts == null ? new Double[] { 5d }
                : configTimeouts);

        // Wrapped so a null configured listener needs no checks.
        connectionStatusListener = new ConnectionStatusListenerWrapper(config.getConnectionStatusListener());
    }

    @Override
    public void open(final String url, final double connectTimeoutDuration) {
        Log.d(TAG, "opening web socket to: " + url);

        // Lets the connect run network I/O on the calling thread. The relaxed policy stays on that
        // thread afterwards.
        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Serialises open calls. The finally block releases the lock even if the URL is malformed,
        // the client can't be built or connect throws.
        connectAttemptLock.lock();

        try {
            URI uri = URI.create(url);
            List<BasicNameValuePair> cookieHeaders = getCookieHeaders(uri);
            webSocket = new WebSocketClient(uri, this, cookieHeaders);
            // Trust managers are set through the static setter before connect, so the handshake
            // uses the configured one.
            WebSocketClient.setTrustManagers(new TrustManager[] { config.getTrustManager() });

            webSocket.connect(connectTimeoutDuration);
        } finally {
            connectAttemptLock.unlock();
        }
    }

    @Override
    public void send(byte[] data) {
        // Data sent while no socket exists, for example while a retry is pending, is dropped
        // without a log.
        if (webSocket != null) {
            if (webSocket.isConnected()) {
                webSocket.send(data);
            } else {
                Log.d(TAG, "Connection lost, reason unknown");
            }
        }
    }

    @Override
    public void close() {
        Log.i(TAG, "close()");
        // close goes through the same retry logic as a lost connection, so it may schedule a
        // reconnect instead of stopping.
        Connector connector = new ConnectorImpl(this, webSocketObservers);
        closeWebSocket(connector);
    }

    public void terminateWebSocket(Throwable throwable) {
        Log.d(TAG, "Terminating Websocket: ");
        if (webSocket != null) {
            webSocket.terminate();
        }
        cancelTasks();
        // A cancelled Timer cannot schedule again. This wrapper therefore never pings or retries
        // after termination.
        timer.cancel();

        if (listener != null) {
            listener.onTerminate();
        }

        // Other throwables are wrapped as connection lost, with the original kept as the cause.
        WebSocketException exception = 
                (throwable instanceof WebSocketException) ? (WebSocketException) throwable
                        : new WebSocketException(CLOSE_CONNECTION_LOST,
            "web socket has been lost", throwable);

        connectionStatusListener.onTerminated(exception);
    }

    public void addWebSocketObserver(WebSocketObserver observer) {
        webSocketObservers.add(observer);
    }

    @Override
    public void terminate(Throwable throwable) {
        this.terminateWebSocket(throwable);
    }

    @Override
    public void onConnect() {
        Log.d(TAG, "onConnect() websocket open " + (webSocket != null
                && webSocket.isConnected()));
        // After this point, errors take the disconnect-and-retry path in onError instead of
        // failing straight away.
        inConnection.set(true);

        // Start the ping/pong keep-alive cycle.
        ping();

        if (listener != null) {
            listener.onOpen();
        }
        
        connectionStatusListener.onConnect();
    }

    @Override
    public void onDisconnect(int code, String message) {
        Log.e(TAG, "web socket onDisconnect(): " + code + " - " + message);

        // Observers are told before the status listener and before any retry is scheduled.
        for (WebSocketObserver observer : webSocketObservers) {
            observer.onTransportDisconnected();
        }

        Connector connector = new ConnectorImpl(this, webSocketObservers);
        connectionStatusListener.onDisconnect(new WebSocketException(code, message), connector);
        closeWebSocket(connector);
    }

    @Override
    public void onMessage(byte[] payload) {
        // Any incoming message counts as a pong.
        ponged();

        if (listener != null) {
            listener.onMessage(payload);
        }
    }

    @Override
    public void onMessage(String payload) {
        // Text frames are not expected and are only logged.
        Log.w(TAG,
                "Unexpected text message received on WebSocket. Assist only expects binary frames. Message: "
                        + payload);
    }

    @Override
    public void onError(Exception error) {
        Log.e(TAG, String.format(
                "Exception when attempting to connect - %s.",
                error.getMessage()));

        if (inConnection.get()) {
            // Before the first successful connect, errors fail directly without a retry.
            onDisconnect(CLOSE_CANNOT_CONNECT,
                    "Exception when attempting to connect");
        } else {
            if (webSocket != null) {
                webSocket.disconnect();
            }
            for (WebSocketObserver observer : this.webSocketObservers) {
                observer.onTransportConnectionFailed();
            }
        }
    }

    @Override
    public void setListener(AEDTransportListener listener) {
        this.listener = listener;
    }

    @Override
    public void reconnect(double connectTimeoutDuration) {
        // Stops any pending ping or scheduled retry first, so they don't race the manual
        // reconnect.
        cancelTasks();
        reconnectWebSocket(connectTimeoutDuration);
    }

    /**
     * Record the fact that a PONG message has been received. Should be called
     * whenever a PONG is received from the server.
     */
    private void ponged() {
        pongReceived = true;
        /*
         * We clear the retryAttemptCount here as if we have been running for a
         * reasonable amount of time (1 ping and pong cycle) then we can be
         * fairly confident we are connected.
         */
        Log.d(TAG, "Websocket connected - resetting retryAttemptCount");
        retryAttemptCount.set(0);
    }

    /**
     * Send the server a PING message and schedule closure of the web socket if
     * a PONG is not received within PING_INTERVAL seconds.
     */
    private void ping() {
        Log.d(TAG, "pinging websocket");
        pongReceived = false;
        // Sends six bytes, [100, 0, 0, 0, 0, 0].
        send(ByteBuffer.allocate(6).put(PING_MESSAGE_ID).array());

        // Each ping schedules the next check. If nothing arrived within 10 s, close() starts the
        // retry logic.
        pingTask = new TimerTask() {
            @Override
            public void run() {
                if (!pongReceived) {
                    // No PONG received in the time frame, close the WS.
                    close();
                } else {
                    ping();
                }
            }
        };

        timer.schedule(pingTask, (long) (PING_INTERVAL * 1000));
    }

    private List<BasicNameValuePair> getCookieHeaders(final URI uri) {
        CookieHandler cookieHandler = CookieHandler.getDefault();
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        if (cookieHandler != null) {
            String originScheme = uri.getScheme().equals("wss") ? "https" : "http";
            String url = originScheme + uri.toString().substring(uri.getScheme().length(), uri.toString().length());
            try {
                final Map<String, List<String>> cookies = cookieHandler.get(URI.create(url), new HashMap<String, List<String>>());
                for (String key : cookies.keySet()) {
                    StringBuilder value = new StringBuilder();
                    List<String> cookieList = cookies.get(key);
                    // Several values for one header are joined, so ["a=1", "b=2"] becomes "a=1;
                    // b=2".
                    for (int i = 0; i < cookieList.size(); i++) {
                        value.append(cookieList.get(i));
                        if (i < cookieList.size() - 1) {
                            value.append("; ");
                        }
                    }
                    nameValuePairs.add(new BasicNameValuePair(key, value.toString()));
                }
            } catch (IOException e){
                Log.e(TAG, "Couldn't get cookies from CookieHandler", e);
            }
        }

        // Returns null rather than an empty list when there are no cookies or no handler.
        if (nameValuePairs.size() > 0) {
            return nameValuePairs;
        } else {
            return null;
        }
    }

    private void reconnectWebSocket(double connectTimeoutDuration) {
        // Ask the transport listener to reconnect
        if (listener != null) {
            Log.d(TAG, "calling reconnect");
            listener.reconnect(connectTimeoutDuration);
        } else {
            Log.d(TAG, "nothing listening to reconnect");
        }
    }

    private void closeWebSocket(final Connector connector) {

        // Serialises disconnect handling between close, onDisconnect and the ping timer.
        synchronized (this.lock) {
            if (webSocket != null) {
                webSocket.disconnect();
                Log.d(TAG, "Web socket closed " + webSocket);

                // Only schedule a reconnect if the socket is neither
                // connecting nor terminated.
                if (webSocket.getConnectionState() != WebSocketClient.ConnectionState.CONNECTING
                        && webSocket.getConnectionState() != WebSocketClient.ConnectionState.TERMINATED) {

                    // Cleared so a later close finds no socket and cannot schedule a second retry.
                    webSocket = null;
                    // The lost connection's ping is stopped; the reconnect starts its own.
                    cancelTasks();
                    // getAndAdd returns the old count and increments even past the limit. With
                    // intervals {2, 3, 5}, closes 1 to 3 retry after 2, 3 and 5 s, and close 4
                    // terminates.
                    if (retryAttemptCount.getAndAdd(1) < retryIntervals.length) {
                        Log.d(TAG, "retryAttemptCount=" + retryAttemptCount.get());

                        reconnectTask = new TimerTask() {
                            @Override
                            public void run() {
                                reconnectWebSocket(nextReconnectTimeout());
                            }
                        };
                        // The count is now 1-based, so attempt 1 uses index 0.
                        double retryInterval = retryIntervals[retryAttemptCount.get() - 1];
                        timer.schedule(reconnectTask,
                                (long) (retryInterval * 1000));

                        // The attempt number passed here is 1-based.
                        connectionStatusListener.willRetry(retryInterval, retryAttemptCount.get(), retryIntervals.length, connector);
                    } else {
                        connector.terminate(new WebSocketException(CLOSE_CONNECTION_LOST, "Maximum web socket connection attempts exceeded."));
                    }
                }
            }
        }
    }

    private double nextReconnectTimeout() {
        // Attempt n uses entry n-1, and the last entry covers every later attempt. With {5, 10}:
        // attempt 1 gets 5, and attempts 2 and 3 get 10.
        return reconnectTimeouts.length <= retryAttemptCount.get() ? reconnectTimeouts[reconnectTimeouts.length - 1]
                : reconnectTimeouts[retryAttemptCount.get() - 1];
    }

    /**
     * Cancels only the latest ping and retry tasks. The timer stays usable.
     */
    private void cancelTasks() {
        if (reconnectTask != null) {
            reconnectTask.cancel();
        }

        if (pingTask != null) {
            pingTask.cancel();
        }
    }
}
