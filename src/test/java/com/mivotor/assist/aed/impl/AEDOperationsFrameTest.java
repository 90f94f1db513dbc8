/*
 * Checks the exact bytes the client sends for each operation on a subtopic it opened, comparing
 * lastSent against frames built by FakeAEDSession.frame. Sender is always the client's own id 7.
 */
package com.mivotor.assist.aed.impl;

import static com.mivotor.assist.aed.FakeAEDSession.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivotor.assist.aed.AEDPrivateTopic;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.aed.FakeAEDSession;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** The frames the client writes: [type][topic][sender][payload], every field u16 little-endian. */
public class AEDOperationsFrameTest {
    /**
     * Both ids exceed 255, so their high bytes are non-zero and any slip in byte order shows: 258
     * encodes as 02 01.
     */
    private static final int ME = 7, AGENT = 300, SUB = 258;
    private final FakeAEDSession session = FakeAEDSession.connectAs(ME);
    private final AEDTopic sub = session.opened(OPEN, ME, SUB);

    private static byte[] json(String text) {
        // Platform charset, which matches UTF-8 here because the JSON is all ASCII.
        return text.getBytes();
    }

    @Test
    public void joinCarriesMetadata() {
        sub.join(Collections.singletonMap("role", "consumer"));
        assertArrayEquals(frame(JOIN, SUB, ME, json("{\"role\":\"consumer\"}")), session.lastSent());
    }

    @Test
    public void leaveCarriesMetadata() {
        sub.leave(Collections.singletonMap("role", "consumer"));
        assertArrayEquals(frame(LEAVE, SUB, ME, json("{\"role\":\"consumer\"}")), session.lastSent());
    }

    @Test
    public void leavingTheRootClosesTheTransportWithoutAFrame() {
        int framesBefore = session.sent.size();
        // The root is left by closing the transport, so the count of sent frames stays the same.
        session.root.leave(null);
        assertTrue(session.closed);
        assertEquals(framesBefore, session.sent.size());
    }

    @Test
    public void openSubtopicCarriesMetadata() {
        sub.openSubtopic(Collections.singletonMap("type", "annotation"), topic -> { });
        assertArrayEquals(frame(OPEN, SUB, ME, json("{\"type\":\"annotation\"}")), session.lastSent());
    }

    @Test
    public void openPrivateSubtopicCarriesCountThenParticipantPermissionPairsThenMetadata() {
        // Insertion order is kept, so the pairs must appear as 9 then 300.
        Map<Integer, AEDTopicPermission> permissions = new LinkedHashMap<>();
        permissions.put(9, AEDTopicPermission.REQUESTED);
        permissions.put(AGENT, AEDTopicPermission.ALLOWED);
        sub.openPrivateSubtopic(Collections.singletonMap("type", "input"), topic -> { }, permissions);

        // Count 2, then 9 with REQUESTED as 1, then 300 with ALLOWED as 2, all u16, followed by
        // the metadata bytes.
        byte[] pairs = u16(2, 9, 1, AGENT, 2);
        byte[] metadata = json("{\"type\":\"input\"}");
        byte[] payload = new byte[pairs.length + metadata.length];
        System.arraycopy(pairs, 0, payload, 0, pairs.length);
        System.arraycopy(metadata, 0, payload, pairs.length, metadata.length);
        assertArrayEquals(frame(OPEN_PRIVATE, SUB, ME, payload), session.lastSent());
    }

    @Test
    public void ownerSetsAnotherParticipantsPermission() {
        session.agentJoins(AGENT, 0);
        AEDPrivateTopic topic = (AEDPrivateTopic) session.opened(OPEN_PRIVATE, ME, 259);
        topic.updatePermissionForParticipant(AEDTopicPermission.ALLOWED, session.aed.getParticipant(AGENT));
        // As owner, the client may set another participant's permission; ALLOWED is sent as 2.
        assertArrayEquals(frame(PERMISSION, 259, ME, u16(AGENT, 2)), session.lastSent());
    }

    @Test
    public void nonOwnerMayOnlyRequestOrClearItsOwnPermission() {
        session.agentJoins(AGENT, 0);
        AEDPrivateTopic topic = (AEDPrivateTopic) session.opened(OPEN_PRIVATE, AGENT, 259);
        int framesBefore = session.sent.size();
        // A non-owner granting itself ALLOWED, or setting someone else's permission, sends
        // nothing.
        topic.updatePermission(AEDTopicPermission.ALLOWED);
        topic.updatePermissionForParticipant(AEDTopicPermission.DENIED, session.aed.getParticipant(AGENT));
        assertEquals(framesBefore, session.sent.size());

        // Requesting its own access, or clearing it back to NONE as 0, is allowed and names the
        // client itself as the participant.
        topic.updatePermission(AEDTopicPermission.REQUESTED);
        assertArrayEquals(frame(PERMISSION, 259, ME, u16(ME, 1)), session.lastSent());
        topic.updatePermissionForParticipant(AEDTopicPermission.NONE, session.aed.getParticipant(ME));
        assertArrayEquals(frame(PERMISSION, 259, ME, u16(ME, 0)), session.lastSent());
    }

    @Test
    public void messageCarriesTheRawPayload() {
        // The payload goes out byte for byte, with no text encoding, so a lone 0xE9 byte survives.
        sub.sendMessage(new byte[] {(byte) 0xE9, 3, 0});
        assertArrayEquals(frame(MESSAGE, SUB, ME, new byte[] {(byte) 0xE9, 3, 0}), session.lastSent());
    }
}
