/*
 * Sends permission frames to a private topic 300 that the client opened as 7, and checks what is
 * stored, what is announced and what is sent back. Each payload is two u16 fields, participant
 * then permission.
 */
package com.mivotor.assist.aed.handler.impl;

import static com.mivotor.assist.aed.FakeAEDSession.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mivotor.assist.aed.AEDPrivateTopic;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.aed.FakeAEDSession;

import org.junit.Test;

/** Permission frames from the server on a private topic the client owns. */
public class SetTopicPermissionMessageHandlerTest {
    private static final int ME = 7, AGENT = 9;
    /**
     * JUnit makes a new instance for each test, so every test starts from a fresh session and
     * topic.
     */
    private final FakeAEDSession session = FakeAEDSession.connectAs(ME);
    private final AEDPrivateTopic topic = (AEDPrivateTopic) session.opened(OPEN_PRIVATE, ME, 300);

    @Test
    public void changeIsStoredAndAnnouncedOnce() {
        session.agentJoins(AGENT, 0);
        session.events.clear();
        // Value 1 is REQUESTED; the repeated frame checks that an unchanged permission is not
        // announced twice.
        session.receive(PERMISSION, 300, AGENT, u16(AGENT, 1));
        session.receive(PERMISSION, 300, AGENT, u16(AGENT, 1));
        assertEquals(asList("REQUESTED 9"), session.events);
        assertEquals(AEDTopicPermission.REQUESTED, topic.getPermissionForParticipant(session.aed.getParticipant(AGENT)));
    }

    @Test
    public void grantForAnUnknownParticipantIsAnsweredWithNone() {
        // Participant 55 was never seen; value 2 is the grant that AEDOperationsFrameTest shows
        // for ALLOWED.
        session.receive(PERMISSION, 300, ME, u16(55, 2));
        // The client answers on the same topic, as itself, with permission 0 for that participant.
        assertArrayEquals(frame(PERMISSION, 300, ME, u16(55, 0)), session.lastSent());
    }
}
