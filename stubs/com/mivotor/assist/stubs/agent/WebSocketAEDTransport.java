/*
 * Part of the agent console stand-in (see AgentConsole): the agent's console, a browser program
 * on the Assist server, can't be had, so AgentConsole plays the agent. This file is its websocket
 * transport for the project's own com.mivotor.assist.aed classes.
 */
package com.mivotor.assist.stubs.agent;

import com.mivotor.assist.aed.transport.AEDTransport;
import com.mivotor.assist.aed.transport.AEDTransportListener;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * An {@link AEDTransport} over a plain {@code org.java_websocket} client: binary frames both ways,
 * the AED ping {@code [100,0,0,0,0,0]} every 10 s, and no reconnecting of its own.
 * <p>
 * Every received frame is handed to the AED listener and then to {@link FrameTap} (the console,
 * which reads a few frame types itself), both under the console's lock and both guarded, so an
 * exception in the AED handlers never reaches the websocket library (which would close the socket).
 */
final class WebSocketAEDTransport implements AEDTransport {

    /** Sees every received frame after the AED classes have handled it. */
    interface FrameTap {
        void afterFrame(byte[] frame);

        void onTransportClosed(int code, String reason, boolean remote);

        void onTransportError(Exception e);

        void log(String line);
    }

    private static final long PING_PERIOD_MILLIS = 10_000;
    private static final byte[] PING = new byte[] {100, 0, 0, 0, 0, 0};

    private final Object lock;
    private final FrameTap tap;
    private volatile AEDTransportListener listener;
    private volatile Client client;
    private volatile String url;
    private volatile boolean closedByUs;
    private Timer pingTimer;

    WebSocketAEDTransport(Object lock, FrameTap tap) {
        this.lock = lock;
        this.tap = tap;
    }

    @Override
    public void setListener(AEDTransportListener listener) {
        this.listener = listener;
    }

    /** Blocks until the socket is open or {@code timeout} seconds have passed. */
    @Override
    public void open(String url, double timeout) {
        this.url = url;
        this.closedByUs = false;
        Client c = new Client(URI.create(url));
        c.setConnectionLostTimeout(0);
        this.client = c;
        try {
            long millis = timeout > 0 ? (long) (timeout * 1000) : 15_000;
            if (!c.connectBlocking(millis, TimeUnit.MILLISECONDS)) {
                tap.onTransportError(new java.io.IOException("could not open " + url));
                return;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        startPinging();
    }

    @Override
    public void reconnect(double timeout) {
        String u = url;
        if (u != null) {
            closeQuietly();
            open(u, timeout);
        }
    }

    @Override
    public void close() {
        closeQuietly();
    }

    @Override
    public void terminate(Throwable t) {
        listener = null;
        closeQuietly();
    }

    @Override
    public void send(byte[] content) {
        Client c = client;
        if (c != null && c.isOpen()) {
            c.send(content);
        } else {
            tap.log("(not connected: frame of " + content.length + " bytes not sent)");
        }
    }

    boolean isOpen() {
        Client c = client;
        return c != null && c.isOpen();
    }

    /**
     * Starts the close handshake without waiting (it may be called on the socket's own thread,
     * e.g. by the AED classes from inside a callback); see {@link #awaitClosed}.
     */
    private void closeQuietly() {
        closedByUs = true;
        stopPinging();
        Client c = client;
        if (c != null) {
            try {
                c.close();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
    }

    /** Waits (not on the socket's thread, not holding the console's lock) until the socket closed. */
    boolean awaitClosed(long millis) {
        Client c = client;
        if (c == null || Thread.currentThread() == c.readThread) {
            return c == null || c.isClosed();
        }
        try {
            return c.closed.await(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private synchronized void startPinging() {
        stopPinging();
        pingTimer = new Timer("agent-console-ping", true);
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Client c = client;
                if (c != null && c.isOpen()) {
                    c.send(PING);
                }
            }
        }, PING_PERIOD_MILLIS, PING_PERIOD_MILLIS);
    }

    private synchronized void stopPinging() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    private final class Client extends WebSocketClient {
        final CountDownLatch closed = new CountDownLatch(1);
        volatile Thread readThread;

        Client(URI uri) {
            super(uri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            readThread = Thread.currentThread();
            synchronized (lock) {
                AEDTransportListener l = listener;
                if (l != null) {
                    try {
                        l.onOpen();
                    } catch (Throwable t) {
                        tap.log("error in AED open handling: " + t);
                        t.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            byte[] frame = new byte[bytes.remaining()];
            bytes.get(frame);
            if (frame.length < 6) {
                return;
            }
            synchronized (lock) {
                AEDTransportListener l = listener;
                if (l != null) {
                    try {
                        l.onMessage(frame);
                    } catch (Throwable t) {
                        tap.log("error in AED handling of frame type "
                                + ((frame[0] & 0xff) | (frame[1] & 0xff) << 8) + ": " + t);
                    }
                }
                try {
                    tap.afterFrame(frame);
                } catch (Throwable t) {
                    tap.log("error in console handling of a frame: " + t);
                    t.printStackTrace();
                }
            }
        }

        @Override
        public void onMessage(String message) {
            tap.log("text frame ignored: " + message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            closed.countDown();
            stopPinging();
            if (client != this) {
                return;
            }
            tap.onTransportClosed(code, reason, remote);
            if (!closedByUs) {
                synchronized (lock) {
                    AEDTransportListener l = listener;
                    if (l != null) {
                        try {
                            l.onClose();
                        } catch (Throwable t) {
                            tap.log("error in AED close handling: " + t);
                        }
                    }
                }
            }
        }

        @Override
        public void onError(Exception ex) {
            tap.onTransportError(ex);
        }
    }
}
