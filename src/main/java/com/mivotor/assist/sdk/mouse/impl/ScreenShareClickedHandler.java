/*
 * Routes an agent's mouse event during screen sharing to the view it lands on. Events are ignored
 * while sharing is paused or when the sending agent is not in the cobrowse list. Otherwise y is
 * shifted by the status bar height, the PermissionChecker is asked for the views at the point, and
 * ignored views are dropped. The first view in that list is tried as an interactive WebView or
 * input element. If that does not consume the event, AndroidClickDispatcher replays it into the
 * activity's decor view, with the non-interactive views disabled for that one touch. Every path
 * returns true.
 */
package com.mivotor.assist.sdk.mouse.impl;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mivotor.assist.sdk.aed.impl.AssistAEDInputManager;
import com.mivotor.assist.sdk.aed.impl.AssistAEDScreenManager;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.ScreenHelper;
import com.mivotor.assist.sdk.ignore.IgnoredViewUtilities;
import com.mivotor.assist.sdk.input.InputElement;
import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.permissions.InteractiveStatusViewHolder;
import com.mivotor.assist.sdk.permissions.PermissionChecker;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.web.InputtableWebViewWrapper;

import java.util.ArrayList;
import java.util.List;

public class ScreenShareClickedHandler implements OnMouseEventListener {

    private static final String TAG = ScreenShareClickedHandler.class
            .getSimpleName();

    private final AssistAEDScreenManager screenManager;
    private final AssistCore core;
    private final AssistAEDInputManager aedInputManager;
    private final PermissionChecker permissionChecker;

    private final AndroidClickDispatcher androidClickDispatcher;

    public ScreenShareClickedHandler(AssistAEDScreenManager screenManager,
            AssistCore core, AssistAEDInputManager aedInputManager,
            PermissionChecker permissionChecker) {
        this.screenManager = screenManager;
        this.core = core;
        this.aedInputManager = aedInputManager;
        this.permissionChecker = permissionChecker;

        // Built here with the same core, so each dispatch goes to whatever activity the core
        // reports as current when the event arrives.
        androidClickDispatcher = new AndroidClickDispatcher(core);
    }


    /**
     * 1. Find the agent that sent the event.
     * 2. Gather z-ordered views at the mouse coords, removing ignored views. If the top view is an interactive
     * WebView or input element, dispatch to it first.
     * 3. Otherwise dispatch the click to the Android app.
     * @param mouseEvent The mouse event that occurred.
     * @return Whether or not the event was consumed. This is always true.
     */

    @Override
    public boolean onMouseEvent(MouseEvent mouseEvent) {
        if (screenManager.isScreenSharingPaused()) {
            // While sharing is paused, the event is consumed without touching any view.
            return true;
        }

        // Offset for status bar in coords.
        int statusBarHeight = ScreenHelper.getStatusBarHeight(core
                .getCurrentActivity());
        // The event's y excludes the status bar: y 100 with a 24 px bar becomes 124 for the hit
        // test. Only the hit test uses this value; the event passed on keeps its own y.
        int yOffset = mouseEvent.getY() + statusBarHeight;

        ViewGroup contentView = (ViewGroup) ScreenHelper.getContentView(core
                .getCurrentActivity());

        List<InteractiveStatusViewHolder> viewsAtClickLocation = new ArrayList<InteractiveStatusViewHolder>();

        List<Agent> agentsAllowedInCobrowse = screenManager
                .getAgentsAllowedInCobrowse();
        Agent agentSource = getSourceOfEvent(agentsAllowedInCobrowse,
                mouseEvent.getSourceId());

        // Events whose source id matches no allowed agent are consumed and dropped, so only agents
        // in the cobrowse list can act.
        if (agentSource == null) {

            Log.d(TAG,
                    "onMouseEvent: Could not recognise source of Mouse event - ignoring event");
            return true;
        }

        permissionChecker.getZOrderedViewsAtLocation(contentView,
                viewsAtClickLocation, agentsAllowedInCobrowse,
                mouseEvent.getX(), yOffset, core.getKeyboardAdjustPanYOffset(),
                agentSource);

        IgnoredViewUtilities.removeIgnoredViews(viewsAtClickLocation,
                core.getApplicationContext());

        if (viewsAtClickLocation.size() == 0) {
            Log.e(TAG, "Did not find any views at location x: "
                    + mouseEvent.getX() + ",y:" + yOffset);
            return true;
        }
        // Index 0 is taken as the topmost remaining view. The full list still goes to the
        // dispatcher so it can disable the non-interactive ones.
        InteractiveStatusViewHolder clickedView = viewsAtClickLocation.get(0);
        if (!hasClickBeenHandledByInteractiveWebViewOrInputView(mouseEvent,
                clickedView)) {
            androidClickDispatcher.dispatchClickToAndroidApp(mouseEvent,
                    viewsAtClickLocation);
        }

        return true;
    }

    /**
     * A linear search that returns the first agent with a matching id, or null when none matches.
     */
    private Agent getSourceOfEvent(List<Agent> allowedAgents,
            int agentSourceId) {
        for (Agent agent : allowedAgents) {
            if (agent.getId() == agentSourceId) {
                return agent;
            }
        }

        return null;
    }

    private boolean hasClickBeenHandledByInteractiveWebViewOrInputView(
            MouseEvent mouseEvent,
            InteractiveStatusViewHolder interactiveStatusViewHolder) {
        
        // A non-interactive top view makes the method return false at once, which sends the click
        // to the Android app.
        if (interactiveStatusViewHolder.getInteractive()) {
            View view = interactiveStatusViewHolder.getView();
            if (view == null) {
                Log.e(TAG, "View is null - device may have rotated");
                return true; // Treat the event as consumed rather than dispatching it further.
            }
            // The element id is read from the view tag whose key is a resource id looked up by
            // name. The tag must be an Integer or absent, otherwise the cast throws.
            Integer inputId = (Integer) view.getTag(ResourceHelper.getStringId(
                    core.getApplicationContext(), AssistAEDInputManager.INPUT_ELEMENT_ID_TAG_KEY));

            if (view instanceof WebView) {
                InputtableWebViewWrapper inputWebview = aedInputManager
                        .getInputtableWebViewWrapper((WebView) view);

                if (inputWebview != null) {
                    Log.v(TAG, "dispatching click to WebView");
                    // The WebView's click manager decides; if it returns false, the event falls
                    // through to the Android app.
                    return inputWebview.getWebViewClickManager().onMouseEvent(
                            mouseEvent);
                } else {
                    // Without a registered wrapper, the method goes on to return false, so the
                    // click goes to the Android app like an ordinary view.
                    Log.e(TAG, "Could not find inputtableWebviewWrapper");
                }

            } else if (inputId != null) {
                InputElement inputView = aedInputManager
                        .getInputElement(inputId);
                // A known, clickable input element gets no touch at all: MOUSE_UP is reported to
                // the Agent, DOWN and MOVE are consumed.
                if (inputView != null && inputView.isClickable()) {
                    if (mouseEvent.getType() == MouseEventType.MOUSE_UP) {
                        Log.v(TAG, "dispatching input element clicked to Agent");
                        aedInputManager.sendInputElementClickedMessage(inputView,
                                mouseEvent.getSourceId());
                    }
                    return true;
                }
            }
        }
        // Reached for non-interactive views, unwrapped WebViews, views without an element id, and
        // unknown or non-clickable input elements.
        return false;
    }

}
