/*
 * Checks which of three buttons an agent's click reaches: one is unmarked, one is tagged private,
 * and one is tagged private and already disabled. Each button is clicked at its centre. click asks
 * PermissionChecker for the views stacked under that point and passes that list, with a down event
 * and then an up event, to AndroidClickDispatcher. The shared clicked list records which listeners
 * fired. The test then checks that only the unmarked button reacted and that both private buttons
 * kept their enabled state.
 */
package com.mivotor.assist.sdk.mouse.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mivotor.assist.aed.impl.AEDParticipantImpl;
import com.mivotor.assist.sdk.core.Assist;
import com.mivotor.assist.sdk.core.AssistApplication;
import com.mivotor.assist.sdk.core.AssistApplicationImpl;
import com.mivotor.assist.sdk.core.ScreenHelper;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.permissions.AgentImpl;
import com.mivotor.assist.sdk.permissions.InteractiveStatusViewHolder;
import com.mivotor.assist.sdk.permissions.PermissionChecker;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Which of the app's views an agent's click reaches: the touch goes to the app with the views the
 * agent may not use (PermissionChecker) disabled for its length only.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AssistApplicationImpl.class)
public class AndroidClickDispatcherTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> clicked = new ArrayList<>();
    /**
     * The agent's metadata holds only a role and no permission sets; the test expects it to reach
     * only the unmarked button.
     */
    private final Agent agent = new AgentImpl(new AEDParticipantImpl(7, new JSONObject(Map.of("role", "agent")), null));

    @Test
    public void aClickReachesOnlyViewsTheAgentMayUseAndLeavesTheOthersAsTheyWere() {
        Button open = button("open");
        Button secret = button("secret");
        secret.setTag(Assist.PRIVATE_VIEW_TAG, true);
        Button disabledSecret = button("disabled secret");
        disabledSecret.setTag(Assist.PRIVATE_VIEW_TAG, true);
        // This button starts disabled, so the last assertion shows the click leaves it disabled
        // instead of enabling everything it touched.
        disabledSecret.setEnabled(false);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (View view : new View[] {open, secret, disabledSecret}) {
            layout.addView(view);
        }
        activity.setContentView(layout);
        // Idling lets layout finish, so the buttons have a size and screen position before click
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();

        for (Button button : new Button[] {open, secret, disabledSecret}) {
            click(button);
        }

        // Both private buttons must stay silent, including the one that was enabled.
        assertEquals(List.of("open"), clicked);
        assertTrue(secret.isEnabled());
        assertFalse(disabledSecret.isEnabled());
    }

    private Button button(String name) {
        Button button = new Button(activity);
        button.setText(name);
        button.setOnClickListener(v -> clicked.add(name));
        return button;
    }

    /** Down and up at the view's centre, as ScreenShareClickedHandler hands them on. */
    private void click(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Two coordinate frames are used: y is measured from below the status bar, while
        // PermissionChecker gets screen coordinates. For example, a button at screen top 100 that
        // is 48 high, with a 24 status bar, gives y = 100 and the checker gets 124.
        int statusBar = ScreenHelper.getStatusBarHeight(activity);
        int x = at[0] + view.getWidth() / 2;
        int y = at[1] + view.getHeight() / 2 - statusBar;
        List<InteractiveStatusViewHolder> views = new ArrayList<>();
        new PermissionChecker(activity).getZOrderedViewsAtLocation((ViewGroup) ScreenHelper.getContentView(activity),
                views, List.of(agent), x, y + statusBar, 0, agent);
        // The top view at the point must be the button itself; otherwise the click would exercise
        // some other view.
        assertSame(view, views.get(0).getView());
        // The cast holds because the test Config installs AssistApplicationImpl as the
        // application.
        AndroidClickDispatcher dispatcher = new AndroidClickDispatcher(((AssistApplication) RuntimeEnvironment.getApplication()).getAssistCore());
        for (MouseEventType type : new MouseEventType[] {MouseEventType.MOUSE_DOWN, MouseEventType.MOUSE_UP}) {
            dispatcher.dispatchClickToAndroidApp(new MouseEventImpl(x, y, type, agent.getId(), 0), views);
            // Idling after each event lets the dispatcher's posted work for the down finish before
            // the up is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
