/*
 * Runs the app's cobrowse controls end to end: allowing and disallowing single agents, pausing,
 * and the app leaving the foreground, plus per-view permissions checked against agents with
 * different permission sets. The session's agent cobrowse listener always consents and records
 * each callback as a string in `heard`, and the tests compare those strings, or their order, with
 * what the agent consoles observed. Screen changes are made by recolouring the shared layout.
 * Timing checks rely on short sleeps followed by idling the main looper.
 */
package com.mivotor.assist.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mivotor.assist.sdk.config.impl.AssistCobrowseAuthListener;
import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.stubs.agent.AgentConsole;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's cobrowse controls through Assist, against the server and agent console stand-ins:
 * allowing and disallowing agents, pausing and the app leaving the foreground, and per-view
 * permissions for agents with different permission sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AssistApplicationImpl.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CobrowseControlsTest extends SessionTestBase {

    /**
     * The vertical white layout set as the activity's content; the views in each test are stacked
     * into it.
     */
    private LinearLayout layout;
    /** What the agent cobrowse listener heard, e.g. "joinedSession a1", and "asked" for consent. */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The Agent objects the app's listener was given, by name. Allow and disallow take these, not
     * the consoles.
     */
    private final Map<String, Agent> agentsByName = new ConcurrentHashMap<>();
    /**
     * Runs all pending main-looper tasks. It is handed to each console and also run after sleeps,
     * so work posted to the main thread has happened before a check.
     */
    private final Runnable idler = () -> shadowOf(Looper.getMainLooper()).idle();

    @Before
    public void setUpLayout() {
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        activity.setContentView(layout);
    }

    /** Starts a session whose app consents to cobrowse when asked and records the agent listener. */
    private void startSession() throws InterruptedException {
        // Records "asked" and then accepts, so every consent request is granted and shows up in
        // `heard`.
        AssistCobrowseAuthListener consent = event -> {
            heard.add("asked");
            event.acceptCobrowse();
        };
        AssistConfigBuilder config = config();
        // The joinedSession and requested callbacks call super, so the default consent handling
        // still runs. The cobrowse and leave callbacks only record.
        config.setAgentCobrowseListener(new AssistAgentCobrowseListenerDefaultImpl(consent,
                ((AssistApplication) app).getAssistCore()) {
            @Override
            public void agentJoinedSession(Agent agent) {
                agentsByName.put(agent.getName(), agent);
                heard.add("joinedSession " + agent.getName());
                super.agentJoinedSession(agent);
            }

            @Override
            public void agentRequestedCobrowse(Agent agent) {
                heard.add("requested " + agent.getName());
                super.agentRequestedCobrowse(agent);
            }

            @Override
            public void agentJoinedCobrowse(Agent agent) {
                heard.add("joinedCobrowse " + agent.getName());
            }

            @Override
            public void agentLeftCobrowse(Agent agent) {
                heard.add("leftCobrowse " + agent.getName());
            }

            @Override
            public void agentLeftSession(Agent agent) {
                heard.add("leftSession " + agent.getName());
            }
        });
        startSession(config);
    }

    /** An agent in the session with these permission sets (null: both "default"). */
    private AgentConsole agent(String name, List<String> viewable, List<String> interactive)
            throws InterruptedException {
        AgentConsole agent = new AgentConsole("localhost", server.getPort(), session(), name);
        // Null permission lists leave both sets as "default", as the javadoc above says.
        agent.setPermissions(viewable, interactive).setIdler(idler);
        agents.add(agent);
        assertTrue(agent.connect(5000));
        // The agent is usable once the app's listener has heard it join and the console knows both
        // topic ids.
        waitFor(() -> heard.contains("joinedSession " + name) && agent.getScreenShareTopicId() != null
                && agent.getInputTopicId() != null);
        return agent;
    }

    /** The number of screen chunks an agent has had once the next screen change has reached another. */
    private int chunksAfterAScreenChange(AgentConsole watcher, AgentConsole agent, int color)
            throws InterruptedException {
        // The watcher's count taken before the change lets the wait detect the new frame. The 300
        // ms sleep and idle afterwards give any chunks bound for the other agent time to arrive
        // before its count is read.
        int before = watcher.getScreenChunkCount();
        layout.setBackgroundColor(color);
        waitFor(() -> watcher.getScreenChunkCount() > before);
        Thread.sleep(300);
        idler.run();
        return agent.getScreenChunkCount();
    }

    @Test
    public void allowAndDisallowAgentsWhileTheAgentListenerHearsThem() throws Exception {
        startSession();
        AgentConsole a1 = agent("a1", null, null);
        a1.requestCobrowse();
        waitFor(() -> a1.isInCobrowse() && a1.isInInputTopic() && a1.getScreenChunkCount() > 0);
        // Consent was given once: a later agent is let in without asking.
        AgentConsole a2 = agent("a2", null, null);
        // a2 never asks for cobrowse. It gets the screen and input only because consent was
        // already given to a1.
        waitFor(() -> a2.isInCobrowse() && a2.isInInputTopic() && a2.getScreenChunkCount() > 0);

        Assist.disallowCobrowseForAgent(agentsByName.get("a2"));
        waitFor(() -> heard.contains("leftCobrowse a2") && !a2.isInCobrowse() && !a2.isInInputTopic());
        int chunks = a2.getScreenChunkCount();
        // An unchanged count shows that a disallowed agent received none of the screen change.
        assertEquals(chunks, chunksAfterAScreenChange(a1, a2, Color.BLUE));

        Assist.allowCobrowseForAgent(agentsByName.get("a2"));
        waitFor(() -> a2.isInCobrowse() && a2.isInInputTopic());
        // Once allowed again, a2 receives the next screen change.
        assertTrue(chunksAfterAScreenChange(a1, a2, Color.GREEN) > chunks);

        a2.leave();
        waitFor(() -> heard.contains("leftSession a2"));
        // "asked" appears once, after a1's request, and a2's disallow and allow show up as a leave
        // followed by a rejoin of cobrowse.
        assertEquals(Arrays.asList("joinedSession a1", "requested a1", "asked", "joinedCobrowse a1",
                "joinedSession a2", "joinedCobrowse a2", "leftCobrowse a2", "joinedCobrowse a2",
                "leftCobrowse a2", "leftSession a2"), heard);

        // Outside a session they log and do nothing.
        Assist.endSupport();
        // Clears the log so that only the two calls below are counted. Each one must write exactly
        // one entry under the "Assist" tag.
        ShadowLog.clear();
        Assist.allowCobrowseForAgent(agentsByName.get("a1"));
        Assist.disallowCobrowseForAgent(agentsByName.get("a1"));
        assertEquals(2, ShadowLog.getLogsForTag("Assist").size());
    }

    /** An agent let into cobrowse (the app consents when asked) once it has the screen. */
    private AgentConsole cobrowsing(String name, List<String> viewable, List<String> interactive)
            throws InterruptedException {
        // The consent listener accepts, so requestCobrowse leads into cobrowse and to the first
        // chunks.
        AgentConsole agent = agent(name, viewable, interactive);
        agent.requestCobrowse();
        waitFor(() -> agent.isInCobrowse() && agent.getScreenChunkCount() > 0);
        return agent;
    }

    /**
     * Adds the view as a 200×80 row under the existing ones in the vertical layout.
     */
    private View add(View view, int colour) {
        view.setBackgroundColor(colour);
        layout.addView(view, new LinearLayout.LayoutParams(200, 80));
        return view;
    }

    /** Where the agent sees a view's centre: picture coordinates, below the status bar. */
    private int[] at(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new int[] {location[0] + view.getWidth() / 2,
                location[1] + view.getHeight() / 2 - ScreenHelper.getStatusBarHeight(activity)};
    }

    private int pictureColour(AgentConsole agent, View view) {
        int[] xy = at(view);
        // The alpha byte is dropped, so colours compare as 0xRRGGBB and a masked pixel reads 0.
        return agent.getScreenWindow().getPixel(xy[0], xy[1]) & 0xffffff;
    }

    /**
     * While paused the agent hears 8001, gets no screen and its clicks are ignored; on resuming it
     * hears 8002 and gets the whole screen again (a size, then every chunk), and clicks work.
     */
    private void pausedThenResumed(AgentConsole agent, Button button, int colour, Runnable pause, Runnable resume)
            throws InterruptedException {
        pause.run();
        // Waits until the agent reports the app as being in the background, which it does once
        // paused.
        waitFor(agent::isAppInBackground);
        Thread.sleep(300);
        // Clearing the messages after a short settle means only messages sent while paused are
        // counted below.
        agent.clearMessages();
        layout.setBackgroundColor(colour);
        agent.click(at(button)[0], at(button)[1]);
        // A 2.5 s pause covers more than one heartbeat, so any screen the service would send has
        // time to arrive.
        Thread.sleep(2500);
        idler.run();
        assertEquals(0, agent.countMessages(AgentConsole.WINDOW_IMAGE));
        assertFalse(heard.contains("clicked"));

        resume.run();
        // The number of 40-pixel tiles covering a half-size picture, rounded up in each direction.
        // For example, 480×800 gives (240+39)/40 = 6 by (400+39)/40 = 10, so 60 chunks.
        int chunks = (agent.getScreenWidth() / 2 + 39) / 40 * ((agent.getScreenHeight() / 2 + 39) / 40);
        waitFor(() -> !agent.isAppInBackground() && agent.countMessages(AgentConsole.WINDOW_SIZE) > 0
                && agent.countMessages(AgentConsole.WINDOW_IMAGE) >= chunks);
        agent.click(at(button)[0], at(button)[1]);
        // remove returns true only once the click has been recorded, and removing it leaves
        // `heard` ready for the next round.
        waitFor(() -> heard.remove("clicked"));
    }

    @Test
    public void pausedOrLeftTheAgentGetsNoScreenAndNoClicksUntilResumed() throws Exception {
        Button button = (Button) add(new Button(activity), Color.GRAY);
        button.setOnClickListener(v -> heard.add("clicked"));
        startSession();
        AgentConsole agent = cobrowsing("a1", null, null);

        // The first round uses the explicit pause and resume calls.
        pausedThenResumed(agent, button, Color.BLUE, Assist::pauseCobrowse, Assist::resumeCobrowse);
        // The app leaves the foreground when its last activity pauses (seen 100 ms later).
        pausedThenResumed(agent, button, Color.GREEN, () -> {
            // Pausing the only activity and then advancing the main looper by 100 ms is what makes
            // the app count as having left the foreground.
            activityController.pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }, activityController::resume);
    }

    @Test
    public void viewsAreMaskedAndClickableByEachAgentsPermissions() throws Exception {
        View secret = add(new View(activity), Color.RED);
        // The view needs the "secret" permission to be seen. The button below needs "pay".
        Assist.setPermissionForView("secret", secret);
        View hidden = add(new View(activity), Color.RED);
        hidden.setTag(Assist.PRIVATE_VIEW_TAG, true);
        Button pay = (Button) add(new Button(activity), Color.GRAY);
        Assist.setPermissionForView("pay", pay);
        pay.setOnClickListener(v -> heard.add("paid"));
        startSession();

        // a1 may see "secret" and may use "pay".
        AgentConsole a1 = cobrowsing("a1", Arrays.asList("default", "secret", "pay"), Arrays.asList("default", "pay"));
        waitFor(() -> pictureColour(a1, secret) == 0xff0000);
        // A view tagged private is masked even for an agent with every named permission.
        assertEquals(0, pictureColour(a1, hidden));
        // A second agent that may not see "secret" nor use "pay": the shared picture masks what
        // either may not see.
        AgentConsole a2 = agent("a2", Arrays.asList("default", "pay"), Arrays.asList("default"));
        // A single picture is shared between agents, so once a2 is in, "secret" turns black for a1
        // as well.
        waitFor(() -> a2.isInCobrowse() && a2.getScreenChunkCount() > 0 && pictureColour(a1, secret) == 0
                && pictureColour(a2, secret) == 0);

        // a2 can see "pay" but may not interact with it, so its click must not reach the button
        // within the 1.5 s wait.
        a2.click(at(pay)[0], at(pay)[1]);
        Thread.sleep(1500);
        idler.run();
        assertFalse(heard.contains("paid"));
        // a1 has "pay" in its interactive set, so its click reaches the listener.
        a1.click(at(pay)[0], at(pay)[1]);
        waitFor(() -> heard.contains("paid"));
    }
}
