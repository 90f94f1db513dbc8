/*
 * Owns the connection to the topic server and the local registries of topics and participants,
 * both keyed by ID. connect gets a fresh transport from the factory, installs a listener, then
 * opens a ws or wss URL. Incoming bytes go to the message interpreter, which is built with this
 * object and so reaches the maps through the public add, remove and get methods. The first open
 * creates topic 0 as the root and passes it to the caller's callback. A reconnect gives every
 * registered topic a new AEDOperations, and a transport close runs the close handler over the root
 * and all its descendants.
 */
package com.mivotor.assist.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;
import com.mivotor.assist.aed.handler.impl.CloseTopicMessageHandler;
import com.mivotor.assist.aed.message.impl.AEDMessageInterpreter;
import com.mivotor.assist.aed.transport.AEDTransport;
import com.mivotor.assist.aed.transport.AEDTransportFactory;
import com.mivotor.assist.aed.transport.AEDTransportListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;

public class AEDRootTopic {

    private AEDTransportFactory transportFactory;
    private volatile AEDTransport topicTransport;
    /**
     * Stays -1 until setParticipantId runs, and every AEDOperations built from here captures
     * whatever value it holds at that moment.
     */
    private int participantId = -1;
    private int oldParticipantId = -1;
    /**
     * Topic 0 is the root, put here on the first open; the message interpreter and close handling
     * reach this map by ID.
     */
    private Map<Integer, AbstractAEDTopic> topics = new ConcurrentHashMap<Integer, AbstractAEDTopic>();
    private Map<Integer, AEDParticipant> participants = new ConcurrentHashMap<Integer, AEDParticipant>();
    private AEDMessageInterpreter messageInterpreter = new AEDMessageInterpreter(this);
    private AEDTopicImpl rootTopic;

    public AEDRootTopic(AEDTransportFactory transportFactory) {
        this.transportFactory = transportFactory;
    }

    public int getParticipantId() {
        return participantId;
    }

    public int getOldParticipantId() {
        return oldParticipantId;
    }

    /**
     * Set the participant ID, keeping the previous one as the old participant ID.
     *
     * @param id
     */
    public void setParticipantId(int id) {
        // The current ID must be copied before it is overwritten. For example, setParticipantId(7)
        // then setParticipantId(9) leaves old = 7 and current = 9.
        this.oldParticipantId = this.participantId;
        this.participantId = id;
    }

    public void connect(
            boolean secure,
            String host,
            int port,
            String topicId,
            final OnAEDTopicOpenedListener listener,
            String sessionToken,
            double timeout) {
        // The previous transport is terminated and its listener cleared before a new one replaces
        // it, so the old transport no longer holds a listener bound to this object's maps.
        if (topicTransport != null) {
            topicTransport.terminate(null);
            topicTransport.setListener(null);
        }

        topicTransport = transportFactory.createTransport();

        // Setup the listener for the root topic
        setupRootTopicListener(secure, host, port, topicId, listener, sessionToken, false);

        topicTransport.open(constructAEDUrl(secure, host, port, topicId, sessionToken), timeout);
    }

    private void reconnectTransport(
            boolean secure,
            String host,
            int port,
            String topicId,
            final OnAEDTopicOpenedListener listener,
            String sessionToken,
            double timeout) {
        // The existing transport object is reused rather than recreated. Passing true makes onOpen
        // refresh the existing topics instead of building a second root.
        setupRootTopicListener(secure, host, port, topicId, listener, sessionToken, true);

        // Open the transport again
        topicTransport.open(constructAEDUrl(secure, host, port, topicId, sessionToken), timeout);
    }

    private void setupRootTopicListener(
            final boolean secure,
            final String host,
            final int port,
            final String topicId,
            final OnAEDTopicOpenedListener listener,
            final String sessionToken,
            final boolean reconnecting) {
        topicTransport.setListener(new AEDTransportListener() {
            @Override
            public void onOpen() {
                // The first open builds the root topic with metadata {"type":"root"}, no owner and
                // no parent.
                if (!reconnecting) {
                    JSONObject metadata = new JSONObject();
                    metadata.put("type", "root");

                    rootTopic = createTopic(0, null, null, metadata);
                    topics.put(0, rootTopic);

                    listener.onTopicOpened(rootTopic);
                } else {
                    // Refresh the operations object for all objects
                    for (AbstractAEDTopic topic : topics.values()) {
                        // Each topic needs a new operations object because the old one holds the
                        // transport and participant ID from when it was created, such as a
                        // participant ID still at -1.
                        topic.setAEDOperations(new AEDOperations(topicTransport, participantId));
                    }

                    if (rootTopic != null) {
                        // Notify the root topic listener of the reconnect
                        AEDTopicListener rootTopicListener = rootTopic.getListener();
                        // The root topic must have a listener set by the time a reconnect opens;
                        // the returned listener is called without a null check.
                        rootTopicListener.onTopicReconnected(rootTopic);
                    }
                }
            }

            @Override
            public void onMessage(byte[] message) {
                messageInterpreter.interpretMessage(message);
            }

            @Override
            public void onClose() {
                // A transport close is handled as the closing of root topic 0, which cascades
                // through every subtopic.
                closeTopic(topics.get(0));
            }

            @Override
            public void onTerminate() {}

            @Override
            public void reconnect(double timeout) {
                // Reopen the transport
                reconnectTransport(secure, host, port, topicId, listener, sessionToken, timeout);
            }
        });
    }

    private void closeTopic(AEDTopic topic) {
        // Ensure that all of the subtopics are also processed. A copy, since closing a subtopic
        // removes it from the list.
        List<AEDTopic> subtopics = new ArrayList<AEDTopic>(topic.getSubTopics());
        for (AEDTopic subtopic : subtopics) {
            closeTopic(subtopic);
        }

        // Remove this topic from the local state - use notification message to notify registered
        // listeners.
        CloseTopicMessageHandler closeHandler = new CloseTopicMessageHandler(this);
        // The handler used for close messages is reused with this client's own participant ID and
        // a null payload. Local removal and listener notification therefore follow the same path
        // as a close message received from the server.
        closeHandler.onMessageReceived(topic.getId(), getParticipantId(), null);
    }

    private String constructAEDUrl(
            boolean secure,
            String host,
            int port,
            String topicId,
            String sessionToken) {
        String scheme = secure ? "wss" : "ws";
        return String.format(
                "%s://%s:%d/assistserver/topic?appkey=%s&topic=%s&sessionId=%s",
                scheme,
                host,
                port,
                topicId,
                topicId,
                sessionToken);
    }

    public void disconnect() {
        // The listener is detached first, so the onClose installed by this object is no longer
        // attached when close runs.
        topicTransport.setListener(null);
        topicTransport.close();
    }

    public AEDTopicImpl createTopic(int id, AEDParticipant owner, AEDTopic parent, JSONObject metadata) {
        // The operations object binds the transport and participant ID current at this call; a
        // later reconnect replaces it through setAEDOperations.
        return new AEDTopicImpl(id, owner, parent, metadata, new AEDOperations(topicTransport, participantId));
    }

    public AEDPrivateTopicImpl createPrivateTopic(int id, AEDParticipant owner, AEDTopic parent, JSONObject metadata) {
        return new AEDPrivateTopicImpl(id, owner, parent, metadata, new AEDOperations(topicTransport, participantId));
    }

    public void addTopic(AbstractAEDTopic topic) {
        // A topic with the same ID replaces the one already stored.
        topics.put(topic.getId(), topic);
    }

    public void removeTopic(Integer topicId) {
        topics.remove(topicId);
    }

    public void addParticipant(AEDParticipant participant) {
        participants.put(participant.getId(), participant);
    }

    public void removeParticipant(Integer participantId) {
        participants.remove(participantId);
    }

    public AbstractAEDTopic getTopic(Integer topicId) {
        return topics.get(topicId);
    }

    public AEDParticipant getParticipant(Integer participantId) {
        return participants.get(participantId);
    }
}
