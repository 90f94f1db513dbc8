/*
 * Test double that acts as the AED transport and as a topic listener at once. The client under
 * test is built with this session as its transport, so every frame it sends is kept in sent, and
 * frames the tests build with frame are pushed to it through the listener it registered. Listener
 * callbacks become short text lines in events, which tests compare as lists. connect must run
 * first, because receive needs the transport listener that the client registers.
 */
package com.mivotor.assist.aed;

import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.transport.AEDTransport;
import com.mivotor.assist.aed.transport.AEDTransportListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A session over an in-test transport: records the frames the client sends, feeds it server
 * frames, and logs every listener callback as a short line in {@link #events}.
 */
public class FakeAEDSession implements AEDTransport, AEDPrivateTopicListener {
    /**
     * Frame type codes written into the first header field; topic 0 is the root in every helper
     * here.
     */
    public static final int JOIN = 10100, LEAVE = 10200, OPEN = 10300, OPEN_PRIVATE = 10310,
            CLOSE = 10400, PERMISSION = 10500, MESSAGE = 20100, TOPIC_LIST = 10000,
            PARTICIPANT_LIST = 15000;

    /**
     * The lambda hands this session to the client as its transport.
     */
    public final AEDRootTopic aed = new AEDRootTopic(() -> this);
    public final List<byte[]> sent = new ArrayList<>();
    public final List<String> events = new ArrayList<>();
    /**
     * Set when the client calls setListener; closingTheRootDisconnects shows the client clearing
     * it to null.
     */
    public AEDTransportListener transportListener;
    public boolean closed;
    public AEDTopic root;

    /** Connects as AEDConnectionFactory does; once open, the root is listened to and joined. */
    public static FakeAEDSession connect() {
        FakeAEDSession session = new FakeAEDSession();
        // The client registers its transport listener during this call; the callback runs only
        // once the transport reports open.
        session.aed.connect(false, "localhost", 8080, "42", topic -> {
            session.root = topic;
            topic.setListener(session);
            topic.join(Collections.singletonMap("role", "consumer"));
        }, "token", 30);
        // Without this open the callback never runs and root stays null.
        session.transportListener.onOpen();
        return session;
    }

    /** Connects, then the server welcomes the client as participant {@code me} (a consumer). */
    public static FakeAEDSession connectAs(int me) {
        FakeAEDSession session = connect();
        // The sender field of these two frames carries me, and the participant list names only me,
        // so no join event is logged.
        session.receive(TOPIC_LIST, 0, me, "[]");
        session.receive(PARTICIPANT_LIST, 0, me,
                "[{\"id\":" + me + ",\"metadata\":\"{\\\"role\\\":\\\"consumer\\\"}\"}]");
        return session;
    }

    public void receive(int type, int topic, int sender, String payload) {
        receive(type, topic, sender, payload.getBytes(StandardCharsets.UTF_8));
    }

    public void receive(int type, int topic, int sender, byte[] payload) {
        transportListener.onMessage(frame(type, topic, sender, payload));
    }

    /** The server announces participant {@code id} joining {@code topic} with an agent's role. */
    public void agentJoins(int id, int topic) {
        // Like the participant list, the metadata is a nested JSON string rather than an object.
        receive(JOIN, topic, id, "{\"metadata\":\"{\\\"role\\\":\\\"agent\\\"}\"}");
    }

    /** {@code owner} opens topic {@code id} (OPEN or OPEN_PRIVATE) under the root; it is listened to. */
    public AEDTopic opened(int type, int owner, int id) {
        // Topic metadata here is a plain JSON object, unlike participant metadata, which is a
        // string.
        receive(type, 0, owner, "{\"id\":" + id + ",\"metadata\":{}}");
        AEDTopic topic = aed.getTopic(id);
        // Listening makes the new topic's callbacks land in events as well.
        topic.setListener(this);
        return topic;
    }

    public static byte[] frame(int type, int topic, int sender, byte[] payload) {
        // A six-byte header of three u16 fields comes before the payload: type 10100, topic 0,
        // sender 7 with a two-byte payload give 74 27 00 00 07 00 and then the payload.
        byte[] frame = new byte[6 + payload.length];
        System.arraycopy(u16(type, topic, sender), 0, frame, 0, 6);
        System.arraycopy(payload, 0, frame, 6, payload.length);
        return frame;
    }

    /** Each value as an unsigned 16-bit little-endian field. */
    public static byte[] u16(int... values) {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits and the shifted cast the next 8, so 300 becomes 2C 01,
            // and any bits above 65535 are lost without warning.
            bytes[2 * i] = (byte) values[i];
            bytes[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return bytes;
    }

    public byte[] lastSent() {
        // Null, not an exception, when nothing has been sent yet.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    // AEDTransport
    @Override public void open(String url, double timeout) {}
    @Override public void close() { closed = true; }
    @Override public void terminate(Throwable t) {}
    /**
     * The array is stored as given, so a caller that later changes it also changes the record.
     */
    @Override public void send(byte[] content) { sent.add(content); }
    @Override public void setListener(AEDTransportListener listener) { transportListener = listener; }
    @Override public void reconnect(double timeout) {}

    // AEDPrivateTopicListener
    @Override public void onParticipantJoined(AEDParticipant p, AEDTopic t) { events.add("joined " + p.getId() + "@" + t.getId()); }
    @Override public void onParticipantLeft(AEDParticipant p, AEDTopic t) { events.add("left " + p.getId() + "@" + t.getId()); }
    @Override public void onSubtopicOpened(AEDTopic t) { events.add("opened " + t.getId()); }
    @Override public void onPrivateSubtopicOpened(AEDTopic t) { events.add("opened private " + t.getId()); }
    @Override public void onSubtopicClosed(AEDTopic t) { events.add("closed " + t.getId()); }
    @Override public void onTopicReconnected(AEDTopic t) { events.add("reconnected " + t.getId()); }
    @Override public void onMessageReceived(byte[] m, AEDParticipant p, AEDTopic t) {
        // Payloads are decoded as UTF-8 for the event line.
        events.add("message " + p.getId() + "@" + t.getId() + ": " + new String(m, StandardCharsets.UTF_8));
    }
    @Override public void permissionChangedForParticipant(AEDTopicPermission permission, AEDParticipant p) {
        // The permission prints as its name, so a request by 9 logs "REQUESTED 9".
        events.add(permission + " " + p.getId());
    }
}
