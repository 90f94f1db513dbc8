/*
 * Feeds topic list, open, open private and close frames to a session connected as 7, checking
 * which topics the client keeps, which it joins, and whether news goes to a pending open callback
 * or to the parent listener. Every test gets a new session, because JUnit makes a new instance for
 * each test.
 */
package com.mivotor.assist.aed.handler.impl;

import static com.mivotor.assist.aed.FakeAEDSession.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.mivotor.assist.aed.AEDPrivateTopic;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.FakeAEDSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Topic list, open, open private and close frames from the server. */
public class TopicMessageHandlersTest {
    private static final int ME = 7, AGENT = 9;
    private final FakeAEDSession session = FakeAEDSession.connectAs(ME);

    @Test
    public void topicListAddsUnknownTopicsUnjoinedAndAnnouncesThem() {
        // Topics in the list carry an owner and object metadata, unlike participant entries.
        session.receive(TOPIC_LIST, 0, ME, "[{\"id\":300,\"owner\":9,\"metadata\":{\"type\":\"annotation\"}}]");
        AEDTopic topic = session.aed.getTopic(300);
        assertEquals(asList("opened 300"), session.events);
        assertEquals(asList(topic), session.root.getSubTopics());
        assertEquals("annotation", topic.getMetadata().get("type"));
        // A listed topic is known and announced but not joined until the client asks.
        assertFalse(topic.isJoined());
    }

    @Test
    public void topicListRejoinsAJoinedSubtopicStillListed() {
        session.opened(OPEN, ME, 300);
        session.receive(TOPIC_LIST, 0, ME, "[{\"id\":300,\"owner\":7,\"metadata\":{}}]");
        // Only the six header bytes are compared, so the join payload is left open; the rejoin is
        // announced as a reconnect, not an open.
        assertArrayEquals(u16(JOIN, 300, ME), Arrays.copyOf(session.lastSent(), 6));
        assertEquals(asList("reconnected 300"), session.events);
    }

    @Test
    public void topicListClosesSubtopicsNoLongerListed() {
        session.opened(OPEN, ME, 300);
        // An empty list means 300 is gone, so it is closed and removed from the root.
        session.receive(TOPIC_LIST, 0, ME, "[]");
        assertEquals(asList("closed 300"), session.events);
        assertTrue(session.root.getSubTopics().isEmpty());
    }

    @Test
    public void ownOpenCompletesThePendingCallbackWithAJoinedTopic() {
        List<AEDTopic> opened = new ArrayList<>();
        session.root.openSubtopic(Collections.singletonMap("type", "annotation"), opened::add);
        // Sender 7 marks this as the client's own open, so it completes the pending callback
        // instead of reaching the listener.
        session.receive(OPEN, 0, ME, "{\"id\":300,\"metadata\":{\"type\":\"annotation\"}}");
        AEDTopic topic = session.aed.getTopic(300);
        assertEquals(asList(topic), opened);
        assertTrue(topic.isJoined());
        assertEquals(asList(topic), session.root.getSubTopics());
        assertTrue(session.events.isEmpty());
    }

    @Test
    public void othersOpenGoesToTheParentListenerNotToAPendingCallback() {
        List<AEDTopic> opened = new ArrayList<>();
        session.root.openSubtopic(Collections.singletonMap("type", "annotation"), opened::add);
        // The same metadata from another sender must not satisfy the client's pending callback.
        session.receive(OPEN, 0, AGENT, "{\"id\":300,\"metadata\":{\"type\":\"annotation\"}}");
        assertEquals(asList("opened 300"), session.events);
        assertTrue(opened.isEmpty());
    }

    @Test
    public void ownPrivateOpensAreMatchedToTheirCallbacksByMetadata() {
        List<AEDTopic> screen = new ArrayList<>(), input = new ArrayList<>();
        session.root.openPrivateSubtopic(Map.of("type", "shared-window", "interactive", true), screen::add,
                Collections.emptyMap());
        session.root.openPrivateSubtopic(Map.of("type", "input"), input::add, Collections.emptyMap());
        // Replies come back in the opposite order to the requests, and with keys in a different
        // order, so only a match on metadata content pairs each reply with its callback.
        session.receive(OPEN_PRIVATE, 0, ME, "{\"id\":301,\"metadata\":{\"type\":\"input\"}}");
        session.receive(OPEN_PRIVATE, 0, ME,
                "{\"id\":300,\"metadata\":{\"interactive\":true,\"type\":\"shared-window\"}}");
        assertEquals(asList(session.aed.getTopic(300)), screen);
        assertEquals(asList(session.aed.getTopic(301)), input);
        // Own private opens come back as joined private topics.
        assertTrue(input.get(0) instanceof AEDPrivateTopic && input.get(0).isJoined());
        assertTrue(session.events.isEmpty());
    }

    @Test
    public void othersPrivateOpenGoesToTheParentListener() {
        session.receive(OPEN_PRIVATE, 0, AGENT, "{\"id\":300,\"metadata\":{}}");
        assertEquals(asList("opened private 300"), session.events);
        // Another participant's private open still makes a private topic on the client.
        assertTrue(session.aed.getTopic(300) instanceof AEDPrivateTopic);
    }

    @Test
    public void closingASubtopicForgetsItAndTellsTheParent() {
        session.opened(OPEN, AGENT, 300);
        session.events.clear();
        session.receive(CLOSE, 300, AGENT, new byte[0]);
        assertEquals(asList("closed 300"), session.events);
        assertNull(session.aed.getTopic(300));
        assertTrue(session.root.getSubTopics().isEmpty());
    }

    @Test
    public void framesForATopicAlreadyClosedAreDropped() {
        // Once 300 is closed, every frame type aimed at it, even another close, must neither
        // create topics, log events nor close the transport.
        session.agentJoins(AGENT, 0);
        session.opened(OPEN, AGENT, 300);
        session.receive(CLOSE, 300, AGENT, new byte[0]);
        session.events.clear();
        session.receive(TOPIC_LIST, 300, ME, "[{\"id\":301,\"owner\":9,\"metadata\":{}}]");
        session.receive(JOIN, 300, AGENT, new byte[0]);
        session.receive(MESSAGE, 300, AGENT, "hello");
        session.receive(PERMISSION, 300, AGENT, u16(AGENT, 1));
        session.receive(OPEN, 300, AGENT, "{\"id\":302,\"metadata\":{}}");
        session.receive(OPEN_PRIVATE, 300, AGENT, "{\"id\":303,\"metadata\":{}}");
        session.receive(CLOSE, 300, AGENT, new byte[0]);
        assertNull(session.aed.getTopic(301));
        assertNull(session.aed.getTopic(302));
        assertNull(session.aed.getTopic(303));
        assertTrue(session.events.isEmpty());
        assertFalse(session.closed);
    }

    @Test
    public void closingTheRootDisconnects() {
        // Closing topic 0 closes the transport, and the client unregisters its listener.
        session.receive(CLOSE, 0, 0, new byte[0]);
        assertTrue(session.closed);
        assertNull(session.transportListener);
    }
}
