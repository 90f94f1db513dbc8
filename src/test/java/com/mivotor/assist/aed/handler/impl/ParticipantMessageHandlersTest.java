/*
 * Drives the client's participant handling with participant list, join and leave frames and checks
 * the logged events and the participants it keeps. Each test builds its own session, and most
 * start from connectAs, so the client already knows itself as participant 7.
 */
package com.mivotor.assist.aed.handler.impl;

import static com.mivotor.assist.aed.FakeAEDSession.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.FakeAEDSession;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Participant list, join and leave frames from the server. */
public class ParticipantMessageHandlersTest {
    private static final int ME = 7, AGENT = 9;
    /**
     * Metadata is a nested JSON string, matching what the server sends.
     */
    private static final String CONSUMER_7 = "{\"id\":7,\"metadata\":\"{\\\"role\\\":\\\"consumer\\\"}\"}";
    private static final String AGENT_9 = "{\"id\":9,\"metadata\":\"{\\\"role\\\":\\\"agent\\\"}\"}";

    @Test
    public void firstParticipantListGivesOwnIdAndAnnouncesOnlyOthers() {
        // Plain connect, so this participant list is the first one the client sees.
        FakeAEDSession session = FakeAEDSession.connect();
        session.receive(PARTICIPANT_LIST, 0, ME, "[" + CONSUMER_7 + "," + AGENT_9 + "]");
        // Both are added, but only the other participant is announced; the client's own entry
        // brings no join event.
        assertEquals(asList("joined 9@0"), session.events);
        assertTrue(session.aed.getParticipant(ME).isMe());
        assertEquals("agent", session.aed.getParticipant(AGENT).getMetadata().get("role"));
        assertEquals(2, session.root.getParticipants().size());
    }

    @Test
    public void participantMissingFromALaterListHasLeft() {
        FakeAEDSession session = FakeAEDSession.connectAs(ME);
        session.receive(PARTICIPANT_LIST, 0, ME, "[" + CONSUMER_7 + "," + AGENT_9 + "]");
        // The second list drops 9, which is what turns into the leave event.
        session.receive(PARTICIPANT_LIST, 0, ME, "[" + CONSUMER_7 + "]");
        assertEquals(asList("joined 9@0", "left 9@0"), session.events);
        // Both sides become lists, so the comparison does not depend on the collection type
        // getParticipants returns.
        assertEquals(asList(session.aed.getParticipant(ME)), asList(session.root.getParticipants().toArray()));
    }

    @Test
    public void ownOldIdDroppedAfterAReconnectIsNotReportedAsLeaving() {
        FakeAEDSession session = FakeAEDSession.connectAs(ME);
        // A fresh topic list and participant list with sender 8 stand for a reconnect under a new
        // id.
        session.receive(TOPIC_LIST, 0, 8, "[]");
        session.receive(PARTICIPANT_LIST, 0, 8, "[{\"id\":8,\"metadata\":\"{}\"}]");
        // Id 7 has vanished from the list, yet no leave is logged, because it was the client's own
        // old id.
        assertTrue(session.events.isEmpty());
        assertTrue(session.aed.getParticipant(8).isMe());
    }

    @Test
    public void joinOfAnUnknownParticipantParsesItsMetadataAndAnnouncesIt() {
        FakeAEDSession session = FakeAEDSession.connectAs(ME);
        // The name sits inside the nested metadata string and must come out as its own key.
        session.receive(JOIN, 0, AGENT, "{\"metadata\":\"{\\\"role\\\":\\\"agent\\\",\\\"name\\\":\\\"Ann\\\"}\"}");
        assertEquals(asList("joined 9@0"), session.events);
        assertEquals("Ann", session.aed.getParticipant(AGENT).getMetadata().get("name"));
        assertTrue(session.root.getParticipants().contains(session.aed.getParticipant(AGENT)));
    }

    @Test
    public void knownParticipantJoinsAnotherTopicWithoutMetadataAndOnlyOnce() {
        FakeAEDSession session = FakeAEDSession.connectAs(ME);
        session.agentJoins(AGENT, 0);
        AEDTopic sub = session.opened(OPEN, ME, 300);
        session.events.clear();
        // An empty payload is enough for a participant already known from the root; the repeated
        // frame checks that a second join is neither logged nor added again.
        session.receive(JOIN, 300, AGENT, new byte[0]);
        session.receive(JOIN, 300, AGENT, new byte[0]);
        assertEquals(asList("joined 9@300"), session.events);
        assertSame(session.aed.getParticipant(AGENT), sub.getParticipants().iterator().next());
    }

    @Test
    public void leavingASubtopicKeepsTheParticipantKnown() {
        FakeAEDSession session = FakeAEDSession.connectAs(ME);
        session.agentJoins(AGENT, 0);
        AEDTopic sub = session.opened(OPEN, ME, 300);
        session.agentJoins(AGENT, 300);
        session.events.clear();
        // Leaving a subtopic only removes 9 from that topic; it is still on the root, so it stays
        // known.
        session.receive(LEAVE, 300, AGENT, new byte[0]);
        assertEquals(asList("left 9@300"), session.events);
        assertTrue(sub.getParticipants().isEmpty());
        assertNotNull(session.aed.getParticipant(AGENT));
    }

    @Test
    public void aParticipantListedAgainWithOtherMetadataIsTheSameInASet() {
        FakeAEDSession session = FakeAEDSession.connectAs(ME);
        session.agentJoins(AGENT, 0);
        Set<AEDParticipant> seen = new HashSet<>(session.root.getParticipants());
        // The same id comes back with a new name; the set lookup shows the participant still
        // counts as the one seen before.
        session.receive(PARTICIPANT_LIST, 0, ME, "[" + CONSUMER_7
                + ",{\"id\":9,\"metadata\":\"{\\\"role\\\":\\\"agent\\\",\\\"name\\\":\\\"Ann\\\"}\"}]");
        assertTrue(seen.contains(session.aed.getParticipant(AGENT)));
    }

    @Test
    public void leavingTheRootForgetsTheParticipant() {
        FakeAEDSession session = FakeAEDSession.connectAs(ME);
        session.agentJoins(AGENT, 0);
        // Leaving the root, unlike leaving a subtopic, removes the participant from the client
        // altogether.
        session.receive(LEAVE, 0, AGENT, new byte[0]);
        assertEquals(asList("joined 9@0", "left 9@0"), session.events);
        assertNull(session.aed.getParticipant(AGENT));
    }
}
