/*
 * Runs the network side of one support session. connect starts a background thread that opens the
 * root topic through a transport factory which records the websocket and registers this manager as
 * its observer. When the topic opens, a RootTopicListener is set, the consumer joins, the
 * AssistAEDListener is told, and the screen manager is built and started on the main thread. The
 * volatile closed flag, set by closeConnection, stops any main-thread work that is still queued,
 * so a session closed while connecting builds no screen manager and does not end support a second
 * time.
 */
package com.mivotor.assist.sdk.aed.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.assist.aed.AEDConnectionFactory;
import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;
import com.mivotor.assist.aed.transport.AEDTransport;
import com.mivotor.assist.aed.transport.AEDTransportFactory;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.aed.AssistAEDListener;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistAgentCobrowseListener;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistListenerWrapper;
import com.mivotor.assist.sdk.permissions.AgentImpl;
import com.mivotor.assist.sdk.transport.WebSocketObserver;
import com.mivotor.assist.sdk.transport.WebSocketWrapper;
import com.mivotor.assist.sdk.window.SharedWindowController;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Owns the connection of one support session: the websocket, the root topic joined as the
 * consumer, and the screen manager built once the root topic is open.
 */
public class AssistAEDManager implements WebSocketObserver {

    private static final String TAG = AssistAEDManager.class.getSimpleName();

    /**
     * Sent on the root topic when the consumer ends the support session.
     */
    private static final byte[] CONSUMER_END_SUPPORT_MESSAGE_TYPE = UnsignedShort.asBytes(7001);
    private static final Map CONSUMER_METADATA = Collections.singletonMap("role", "consumer");
    /**
     * Used when the connection profile gives no initial connection timeout.
     */
    private static final double DEFAULT_CONNECTION_TIMEOUT = 30;

    private final AssistCore core;
    private final AssistAEDListener aedListener;
    private final AssistConfig config;
    private final AssistListenerWrapper listener;
    /**
     * Posts onto the main thread the work that must not run on the connect thread or the
     * transport's callbacks.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private volatile WebSocketWrapper transport;
    /**
     * Volatile because they are written on the connect or main thread and read from other threads.
     */
    private volatile AEDTopic rootTopic;
    private volatile AssistAEDScreenManager screenManager;
    private volatile boolean closed = false;

    public AssistAEDManager(AssistCore core, AssistAEDListener aedListener, AssistConfig config,
                            AssistListenerWrapper listener) {
        this.core = core;
        this.aedListener = aedListener;
        this.config = config;
        this.listener = listener;
    }

    /**
     * Opens the root topic off the main thread, since the websocket connect blocks.
     */
    public void connect(final String topicId, final List<SharedWindowController> controllers) {
        final AEDTransportFactory transportFactory = new AEDTransportFactory() {
            @Override
            public AEDTransport createTransport() {
                // The factory keeps the wrapper it builds in transport, so hasConnection and
                // closeConnection can reach it, and registers this manager so transport failures
                // reach onTransportConnectionFailed.
                WebSocketWrapper wrapper = new WebSocketWrapper(config);
                wrapper.addWebSocketObserver(AssistAEDManager.this);
                transport = wrapper;
                return wrapper;
            }
        };
        Double timeout = config.getConnectionProfile().getInitialConnectionTimeout();
        // For example, a profile timeout of 10 is used as is; a null one gives 30.
        final double connectionTimeout = timeout != null ? timeout : DEFAULT_CONNECTION_TIMEOUT;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Security, host, port and session token are all read from the config at this
                // point, on the new thread.
                AEDConnectionFactory.connectRootTopic(topicId, config.isConnectSecurely(),
                        config.getServerHost(), config.getServerPort(),
                        new OnAEDTopicOpenedListener<AEDTopic>() {
                            @Override
                            public void onTopicOpened(AEDTopic topic) {
                                onRootTopicOpened(topic, controllers);
                            }
                        }, transportFactory, config.getSessionToken(), connectionTimeout);
            }
        }, "AssistAEDConnect").start();
    }

    @SuppressWarnings("unchecked")
    private void onRootTopicOpened(final AEDTopic topic, final List<SharedWindowController> controllers) {
        Log.i(TAG, "Root topic opened");
        // Stored before the listener is set, so RootTopicListener's topic == rootTopic test
        // already matches.
        rootTopic = topic;
        // The listener goes first: participants are only tracked on a topic that has one.
        topic.setListener(new RootTopicListener());
        // Joins with role "consumer", which AgentUtil does not count as an agent.
        topic.join(CONSUMER_METADATA);
        aedListener.onOpened();

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // closeConnection may have run between the post and this run; then no screen
                // manager is built and getAedScreenManager stays null.
                if (closed) {
                    return;
                }
                AssistAEDScreenManager manager = new AssistAEDScreenManager(core, config, topic, controllers);
                screenManager = manager;
                manager.openScreenShareWindow();
            }
        });
    }

    public AssistAEDScreenManager getAedScreenManager() {
        // Null until the root topic has opened and the main thread has built the manager.
        return screenManager;
    }

    public boolean hasConnection() {
        // False before connect has built a transport and always false after closeConnection.
        return transport != null && !closed;
    }

    /**
     * Ends the websocket without a retry.
     */
    public void closeConnection() {
        // Set before terminating, so queued main-thread work sees it and does nothing.
        closed = true;
        if (transport != null) {
            transport.terminate(null);
        }
    }

    public void sendConsumerEndSupportMessage() {
        // Before the root topic opens there is nothing to send on, and the message is dropped.
        if (rootTopic != null) {
            rootTopic.sendMessage(CONSUMER_END_SUPPORT_MESSAGE_TYPE);
        }
    }

    @Override
    public void onTransportDisconnected() {
        // Only logged: a disconnect alone does not end support; ending waits for
        // onTransportConnectionFailed.
        Log.w(TAG, "Transport disconnected");
    }

    /**
     * The connection could not be made, or is lost past its last retry: the session ends.
     */
    @Override
    public void onTransportConnectionFailed() {
        Log.e(TAG, "Transport connection failed - ending support");
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // When the close was local, closed is already true and support is not ended again.
                if (!closed) {
                    core.endSupport();
                }
            }
        });
    }

    private AssistAgentCobrowseListener getAgentCobrowseListener() {
        // Read from the config on each call, so a listener set later, such as the screen manager's
        // default, is picked up.
        return config.getAgentCobrowseListener();
    }

    /**
     * Agents joining and leaving the session, messages on the root topic, and reconnection.
     */
    private final class RootTopicListener extends AssistAEDListenerWrapper {

        @Override
        public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
            // Only agent joins on the root topic itself reach the app's listener; events on other
            // topics and non-agent participants are ignored.
            if (topic == rootTopic && AgentUtil.isParticipantAnAgent(participant)
                    && getAgentCobrowseListener() != null) {
                // A new AgentImpl wraps the participant on every event, so joined and left calls
                // for one agent get different objects.
                getAgentCobrowseListener().agentJoinedSession(new AgentImpl(participant));
            }
        }

        @Override
        public void onParticipantLeft(AEDParticipant participant, AEDTopic topic) {
            if (topic == rootTopic && AgentUtil.isParticipantAnAgent(participant)
                    && getAgentCobrowseListener() != null) {
                getAgentCobrowseListener().agentLeftSession(new AgentImpl(participant));
            }
        }

        @Override
        public void onMessageReceived(byte[] message, AEDParticipant sender, AEDTopic topic) {
            // Every root topic message is passed on as raw bytes; sender and topic are dropped.
            aedListener.onAssistMessage(message);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onTopicReconnected(AEDTopic topic) {
            Log.i(TAG, "Root topic reconnected - rejoining");
            // The consumer joins again with the same metadata, then the screen manager is told so
            // the screen-share window can recover its private topic too.
            topic.join(CONSUMER_METADATA);
            AssistAEDScreenManager manager = screenManager;
            if (manager != null) {
                manager.onConnectionReconnected();
            }
        }
    }
}
