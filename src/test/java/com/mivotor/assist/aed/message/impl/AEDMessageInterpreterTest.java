/*
 * Feeds raw server frames to a fake session connected as 7 and checks the interpreter's dispatch.
 * A message frame whose header values go past the signed 16-bit range must still reach the topic
 * listener with the rest as payload, and frames of unknown type must produce neither events nor
 * outgoing frames.
 */
package com.mivotor.assist.aed.message.impl;

import static com.mivotor.assist.aed.FakeAEDSession.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivotor.assist.aed.FakeAEDSession;

import org.junit.Test;

/** Server frames in: header decoding and dispatch by type (the message handler rides on this). */
public class AEDMessageInterpreterTest {
    private final FakeAEDSession session = FakeAEDSession.connectAs(7);

    @Test
    public void unsignedLittleEndianHeaderRoutesTheRestAsPayloadToTheTopicListener() {
        session.agentJoins(40000, 0);
        session.opened(OPEN, 7, 300);
        // Clearing here drops what the join and open produced, so the assertion sees only the
        // events of the message frame.
        session.events.clear();
        session.receive(MESSAGE, 300, 40000, "hi");
        assertEquals(asList("message 40000@300: hi"), session.events);
    }

    @Test
    public void framesOfUnknownTypeAreDropped() {
        // The sent count is taken first, so the last assertion shows that unknown frames are
        // answered with nothing.
        int framesBefore = session.sent.size();
        session.receive(100, 0, 0, new byte[0]);
        session.receive(10600, 0, 9, "{\"id\":5,\"metadata\":{}}");
        assertTrue(session.events.isEmpty());
        assertEquals(framesBefore, session.sent.size());
    }
}
