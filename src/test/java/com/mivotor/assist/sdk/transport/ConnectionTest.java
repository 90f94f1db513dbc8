/*
 * Drives WebSocketWrapper through AEDConnectionFactory.connectRootTopic against an
 * AssistServerStub started fresh for each test. Every ConnectionStatusListener callback and every
 * topic reconnect is appended to events as text, and the tests compare whole sequences. The
 * profile gives a 5 s first-connection timeout, retries at 0.2 s and 0.3 s, and a 2 s reconnect
 * timeout. Tests make the server silent, stop it or restart it. tearDown terminates the transport
 * before stopping the server. waitFor idles the main looper while polling, so callbacks posted
 * there run.
 */
package com.mivotor.assist.sdk.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivotor.assist.aed.AEDConnectionFactory;
import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.impl.AEDTopicImpl;
import com.mivotor.assist.sdk.aed.impl.AssistAEDListenerWrapper;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.sdk.config.impl.ConnectionProfile;
import com.mivotor.assist.sdk.transport.websocket.WebSocketException;
import com.mivotor.assist.stubs.server.AssistServerStub;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Keep-alive, retries and termination through WebSocketWrapper and AEDRootTopic (the SDK's
 * own transport path) against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Used as app key, topic and session name in every query against the server.
     */
    private static final String SESSION = "connection-session";
    private static final String CONSUMER = "{\"role\":\"consumer\"}";

    private AssistServerStub server;
    private WebSocketWrapper transport;
    /**
     * Written from the connect callback and polled by the test thread through waitFor.
     */
    private volatile AEDTopicImpl root;
    /** What the ConnectionStatusListener and the topic listeners heard, in order. */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Port 0 lets the server pick its port, which is then read back through getPort.
        server = new AssistServerStub(0);
        server.start();
    }

    @After
    public void tearDown() {
        if (transport != null) {
            // Terminating first keeps the transport's retries from running on after the server
            // stops.
            transport.terminate(null);
        }
        server.stop();
    }

    /**
     * The two retry intervals appear in events as "willRetry 0.2 1/2" and "willRetry 0.3 2/2":
     * attempt n of 2 with the nth interval.
     */
    private final ConnectionProfile profile = new ConnectionProfile.Builder().setInitialConnectionTimeout(5.0)
            .setRetryIntervals(0.2, 0.3).setReconnectTimeouts(2.0).build();

    /** The transport's configuration: the server stand-in, and the status listener that records. */
    private AssistConfig config() {
        return new AssistConfigBuilder(RuntimeEnvironment.getApplication())
                .setServerHost("localhost").setServerPort(server.getPort()).setSessionToken("token-1")
                .setConnectionProfile(profile).setConnectionStatusListener(new RecordingStatusListener())
                .build();
    }

    /** Connects the root topic as AssistAEDManager does; the root listener rejoins on reconnect. */
    private void connectAndJoinRoot() {
        AssistConfig config = config();
        // The callback stores the root topic, sets a recording listener that rejoins on reconnect,
        // and joins as a consumer. The supplier keeps the WebSocketWrapper it creates in
        // transport, so tearDown can end it.
        AEDConnectionFactory.connectRootTopic(SESSION, false, "localhost", server.getPort(), topic -> {
            root = (AEDTopicImpl) topic;
            root.setListener(new RecordingTopicListener("root") {
                @Override
                public void onTopicReconnected(AEDTopic topic) {
                    super.onTopicReconnected(topic);
                    // Without this rejoin, the root topic would be open but not joined after a
                    // reconnect.
                    topic.join(json(CONSUMER));
                }
            });
            topic.join(json(CONSUMER));
        }, () -> transport = new WebSocketWrapper(config), config.getSessionToken(),
                profile.getInitialConnectionTimeout());
        // Connecting is finished only once the root topic exists and a participant marked as ours
        // appears.
        waitFor(5000, () -> root != null && ourId() != -1);
    }

    @Test
    public void theRootTopicOpensAndOurParticipantIdIsLearnt() {
        connectAndJoinRoot();

        assertEquals(List.of("onConnect"), events);
        assertEquals(Collections.singleton(ourId()),
                server.getParticipants(SESSION).keySet());
        // Topic 0 is the root topic's id as the server records joins.
        assertEquals(List.of(CONSUMER), server.getJoinedMetadata(SESSION, 0));
        assertTrue(root.isJoined());
    }

    @Test
    public void aSilentServerLeadsToRetriesAndAReconnectThatRejoinsJoinedTopics() {
        connectAndJoinRoot();
        int ourId = ourId();
        AEDTopicImpl[] subtopic = new AEDTopicImpl[1];
        root.openSubtopic(json("{\"type\":\"annotation\"}"), topic -> {
            subtopic[0] = (AEDTopicImpl) topic;
            topic.setListener(new RecordingTopicListener("subtopic"));
        });
        waitFor(5000, () -> subtopic[0] != null);
        // The subtopic's id is read once it opens and is used to query the server's record of its
        // joins.
        int subtopicId = subtopic[0].getId();
        assertEquals(List.of(CONSUMER), server.getJoinedMetadata(SESSION, subtopicId));

        // No pong for the ping sent at most 10 s from now: closed 10 s after that, then retries
        // while the server still refuses, then a reconnect once it answers again.
        server.setSilent(true);
        // 25 s covers a ping due within 10 s, a further 10 s without a pong, and both retries.
        waitFor(25000, () -> events.contains("willRetry 0.3 2/2"));
        server.setSilent(false);
        waitFor(5000, () -> events.contains("subtopic reconnected"));

        // The silent close gives no onDisconnect before the first retry. The failed attempt then
        // reports code 0. On reconnect, the root listener hears of it before onConnect, and the
        // subtopic after.
        assertEquals(List.of("onConnect", "willRetry 0.2 1/2", "onDisconnect 0",
                "willRetry 0.3 2/2", "root reconnected", "onConnect", "subtopic reconnected"), events);
        // The participant id survives the reconnect unchanged.
        assertEquals(ourId, ourId());
        // The subtopic's join record must settle at exactly one entry after the rejoin.
        waitFor(2000, () -> server.getJoinedMetadata(SESSION, subtopicId).size() == 1);
        assertEquals(List.of(CONSUMER), server.getJoinedMetadata(SESSION, 0));
        assertEquals(List.of(CONSUMER), server.getJoinedMetadata(SESSION, subtopicId));
        assertTrue(subtopic[0].isJoined());
    }

    @Test
    public void aServerThatIsGoneLeadsPastTheLastRetryToTermination() {
        connectAndJoinRoot();

        // Stopping the server drops the live connection with WebSocket close code 1006. Each
        // failed retry then reports code 0, and termination follows the second retry with code -2.
        server.stop();
        waitFor(10000, () -> events.stream().anyMatch(e -> e.startsWith("onTerminated")));
        // The pause lets any event that would follow termination arrive before the sequence is
        // compared.
        sleep(1000);

        assertEquals(List.of("onConnect", "onDisconnect 1006", "willRetry 0.2 1/2", "onDisconnect 0",
                "willRetry 0.3 2/2", "onDisconnect 0", "onTerminated -2"), events);
    }

    @Test
    public void anOpenOfABadAddressLeavesTheNextOpenFree() {
        transport = new WebSocketWrapper(config());
        try {
            // The space in the host makes the address invalid, so open throws instead of
            // connecting.
            transport.open("ws://local host", 5.0);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        // A daemon thread keeps the test from hanging if this open blocks. onConnect shows the
        // failed open left the transport free.
        Thread other = new Thread(() -> transport.open("ws://localhost:" + server.getPort()
                + "/assistserver/topic?appkey=" + SESSION + "&topic=" + SESSION + "&sessionId=token-1", 5.0));
        other.setDaemon(true);
        other.start();

        waitFor(5000, () -> events.contains("onConnect"));
    }

    @Test
    public void aReconnectWithinThePingIntervalLeavesNoPingOfTheLostConnection() {
        // Lost and back within a second of the first connection's ping.
        connectAndJoinRoot();
        server.stop();
        server.start();
        // The five events are the first connect, the drop, one retry, the root reconnect and the
        // new connect.
        waitFor(5000, () -> events.size() == 5);
        sleep(500);

        // The reconnect's ping has had its pong; its next ping, 10 s on, gets none and the
        // connection is closed 10 s after that, not at the lost connection's ping time.
        server.setSilent(true);
        // Any close during this wait would add events and fail the comparison below.
        sleep(13500);

        assertEquals(List.of("onConnect", "onDisconnect 1006", "willRetry 0.2 1/2", "root reconnected",
                "onConnect"), events);
    }

    // ---------------------------------------------------------------- helpers

    /** AEDRootTopic.getParticipantId(), read through the root participant it calls "me". */
    private int ourId() {
        // Gives -1 until a participant marked as ours appears.
        return root.getParticipants().stream().filter(AEDParticipant::isMe)
                .mapToInt(AEDParticipant::getId).findFirst().orElse(-1);
    }

    private static JSONObject json(String text) {
        return (JSONObject) org.json.simple.JSONValue.parse(text);
    }

    /**
     * The condition is checked before each wait. A timeout fails the test instead of returning.
     */
    private static void waitFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted wait fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    private final class RecordingStatusListener implements ConnectionStatusListener {
        @Override
        public void onDisconnect(WebSocketException reason, Connector connector) {
            events.add("onDisconnect " + reason.getCode());
        }

        @Override
        public void onConnect() {
            events.add("onConnect");
        }

        @Override
        public void onTerminated(WebSocketException reason) {
            events.add("onTerminated " + reason.getCode());
        }

        @Override
        public void willRetry(double retryInSeconds, int attempt, int maximum, Connector connector) {
            events.add("willRetry " + retryInSeconds + " " + attempt + "/" + maximum);
        }
    }

    /**
     * Only reconnects are recorded; every other topic callback keeps AssistAEDListenerWrapper's
     * behaviour.
     */
    private class RecordingTopicListener extends AssistAEDListenerWrapper {
        private final String name;

        RecordingTopicListener(String name) {
            this.name = name;
        }

        @Override
        public void onTopicReconnected(AEDTopic topic) {
            events.add(name + " reconnected");
        }
    }
}
