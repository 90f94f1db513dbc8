/*
 * Uses the session helpers from SessionTestBase to check replication when the screen changes size.
 * The window is halved in height before a session starts that accepts cobrowse automatically. Once
 * an agent is in cobrowse and has received screen chunks, the window goes back to full height. The
 * agent must then report a taller screen at the same width.
 */
package com.mivotor.assist.sdk.screen.impl;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.WindowManager;

import com.mivotor.assist.sdk.core.AssistApplicationImpl;
import com.mivotor.assist.sdk.core.SessionTestBase;
import com.mivotor.assist.stubs.agent.AgentConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The app's screen replicated to a cobrowsing agent as the screen changes size. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AssistApplicationImpl.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenReplicationTest extends SessionTestBase {

    @Test
    public void theAgentGetsTheNewSizeAndTheScreenWhenTheScreenGrowsTallerAtTheSameWidth() throws Exception {
        View decor = activity.getWindow().getDecorView();
        int fullHeight = decor.getHeight();
        // Shrinking before the session starts makes the first screen sent the short one.
        activity.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, fullHeight / 2);
        waitFor(() -> decor.getHeight() == fullHeight / 2);
        startSession(config().setCobrowseAuthListener(event -> event.acceptCobrowse()));
        AgentConsole agent = joinAgent("agent1");
        agent.requestCobrowse();
        // Waiting for a chunk ensures the recorded width and height are those of the first screen
        // sent.
        waitFor(() -> agent.isInCobrowse() && agent.getScreenChunkCount() > 0);
        int width = agent.getScreenWidth(), height = agent.getScreenHeight();

        activity.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        waitFor(() -> agent.getScreenHeight() > height);
        // Only the height changed, so the width reported must be unchanged.
        assertEquals(width, agent.getScreenWidth());
    }
}
