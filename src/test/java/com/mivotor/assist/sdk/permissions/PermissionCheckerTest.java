/*
 * Checks what PermissionChecker lets agents see and use. setUp builds a vertical layout of three
 * 200 by 80 views: a frame marked "secret" with a child, a button marked "pay", and a frame tagged
 * private with a child. Three agents are used. plain has no permissions. manager may view and
 * interact with default, secret and pay. clerk may only view default and pay. seen mirrors the
 * viewable rule: the view is not private and its marker is in every agent's set. clickable finds
 * the top view at a point and reads its interactive flag.
 */
package com.mivotor.assist.sdk.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.mivotor.assist.aed.impl.AEDParticipantImpl;
import com.mivotor.assist.sdk.core.Assist;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What agents may see (the picture's masks) and use (clicks, form input), by the views' permission
 * markers and the agents' permission sets.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {

    /**
     * No permissions key; the tests show this agent may see the unmarked root but neither marked
     * view.
     */
    private final Agent plain = agent(1, null);
    private final Agent manager = agent(2, "{\"viewable\":[\"default\",\"secret\",\"pay\"],"
            + "\"interactive\":[\"default\",\"secret\",\"pay\"]}");
    /**
     * clerk has a viewable set but no interactive one.
     */
    private final Agent clerk = agent(3, "{\"viewable\":[\"default\",\"pay\"]}");

    private PermissionChecker checker;
    private ViewGroup root;
    private FrameLayout secret;
    private View secretChild;
    private Button pay;
    private FrameLayout hidden;
    private View hiddenChild;

    private static Agent agent(int id, String permissions) {
        // For example, agent(3, ...) yields
        // {"role":"agent","permissions":{"viewable":["default","pay"]}}.
        String metadata = "{\"role\":\"agent\"" + (permissions == null ? "" : ",\"permissions\":" + permissions) + "}";
        return new AgentImpl(new AEDParticipantImpl(id, (JSONObject) JSONValue.parse(metadata), null));
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        checker = new PermissionChecker(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        secret = new FrameLayout(activity);
        secretChild = new View(activity);
        secret.addView(secretChild);
        Assist.setPermissionForView("secret", secret);
        pay = new Button(activity);
        Assist.setPermissionForView("pay", pay);
        hidden = new FrameLayout(activity);
        hiddenChild = new View(activity);
        hidden.addView(hiddenChild);
        hidden.setTag(Assist.PRIVATE_VIEW_TAG, true);
        for (View view : new View[] {secret, pay, hidden}) {
            // The fixed sizes stack the views at distinct positions, so a point 10 px inside one
            // view hits only that view and its children.
            layout.addView(view, new LinearLayout.LayoutParams(200, 80));
        }
        activity.setContentView(layout);
        root = layout;
        // Idling lets layout run, so getLocationOnScreen returns real positions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean seen(View view, Agent... agents) {
        // The viewable set is the intersection across all the given agents, so adding an agent can
        // only narrow it.
        Set<String> viewable = checker.intersectAgentsViewablePermissions(Arrays.asList(agents));
        return !PermissionChecker.isPrivateTagSet(view) && checker.isPermissionMarkerInPermissionSet(view, viewable);
    }

    /** Whether the top view at the view's centre takes a click from the first agent, all of them in cobrowse. */
    private boolean clickable(View view, Agent source, Agent... agents) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        List<InteractiveStatusViewHolder> holders = new ArrayList<>();
        // The point is 10 px in from the view's top-left corner, in screen coordinates. The first
        // agent is the one clicking, and the rest are the agents in cobrowse.
        checker.getZOrderedViewsAtLocation(root, holders, Arrays.asList(agents), at[0] + 10, at[1] + 10, 0, source);
        // This asserts that the top holder is the intended view before its interactive flag is
        // trusted.
        assertEquals(view, holders.get(0).getView());
        return holders.get(0).getInteractive();
    }

    @Test
    public void viewableIsWhatEveryAgentMaySee() {
        // manager's set intersected with clerk's leaves default and pay.
        assertEquals(new HashSet<>(Arrays.asList("default", "pay")),
                checker.intersectAgentsViewablePermissions(Arrays.asList(manager, clerk)));
        // An empty agent list gives null, not an empty set.
        assertNull(checker.intersectAgentsViewablePermissions(new ArrayList<Agent>()));

        assertTrue(seen(root, plain) && seen(secret, manager) && seen(pay, clerk) && seen(pay, manager, clerk));
        // secret fails for manager with clerk because clerk lacks it, even though manager has it.
        assertFalse(seen(secret, plain) || seen(secret, manager, clerk) || seen(pay, plain));
        assertFalse(seen(hidden, manager));
        // A private tag set to false counts as not private.
        hidden.setTag(Assist.PRIVATE_VIEW_TAG, false);
        assertTrue(seen(hidden, manager));
    }

    @Test
    public void interactiveIsTheClickingAgentsSetAmongViewsEveryAgentMaySee() {
        // The child of the secret frame is the top view at its point, and manager may click it
        // when alone in cobrowse.
        assertTrue(clickable(pay, manager, manager, clerk) && clickable(secretChild, manager, manager));
        // The clerk may see "pay" but has no interactive set; nothing below a hidden view takes input.
        assertFalse(clickable(pay, clerk, manager, clerk) || clickable(secretChild, manager, manager, clerk)
                || clickable(hiddenChild, manager, manager));

        List<View> forManager = new ArrayList<>();
        checker.getInteractiveViews(root, forManager, Arrays.asList(manager));
        // hidden and its child are absent; the order is as the checker returns it, with pay ahead
        // of secret.
        assertEquals(Arrays.asList(root, pay, secret, secretChild), forManager);
        List<View> forBoth = new ArrayList<>();
        checker.getInteractiveViews(root, forBoth, Arrays.asList(manager, plain));
        // With plain in cobrowse, only the unmarked root remains usable.
        assertEquals(Arrays.asList(root), forBoth);
    }
}
