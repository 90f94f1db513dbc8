/*
 * Runs call-mode support end to end under Robolectric, with an agent name set and stub server,
 * agent console and Phone/Call. The tests cover the agent seeing both the screen and the call
 * video until a remote hang-up, the mute and video menu and the end button, and how call failures
 * reach the app. Errors are recorded twice into the shared events list: the error listener adds
 * the error's name and the AssistListener adds its message. Phone's next outcome is static, so it
 * is cleared around every test.
 */
package com.mivotor.assist.sdk.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListPopupWindow;

import com.mivotor.assist.sdk.config.impl.AssistCobrowseAuthEvent;
import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.sdk.core.Assist;
import com.mivotor.assist.sdk.core.AssistApplicationImpl;
import com.mivotor.assist.sdk.core.AssistError;
import com.mivotor.assist.sdk.core.AssistListener;
import com.mivotor.assist.sdk.core.SessionTestBase;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.stubs.agent.AgentConsole;
import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallStatus;
import com.mivotor.fcsdk.android.phone.Phone;
import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.impl.VideoSurfaceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.Map;

/**
 * Call mode: a support session with an agent name, started through Assist as an app starts
 * it, against the server and agent console stand-ins and the calling SDK stand-in (Phone, Call).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AssistApplicationImpl.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallModeTest extends SessionTestBase {

    /** The app's listener: "ended", and the message of each error. */
    private final AssistListener callListener = new AssistListener() {
        @Override
        public void onSupportEnded(boolean isLocalInitiator) {
            events.add("ended");
        }

        @Override
        public void onSupportError(AssistError errorType, String message) {
            events.add(message);
        }
    };

    /**
     * Phone.setNextOutcome is static, so clearing it before and after each test keeps an outcome
     * set in one test from reaching another test's call.
     */
    @Before
    @After
    public void connectNextCall() {
        Phone.setNextOutcome(null);
    }

    /** Starts support in call mode; the error listener records each error's name. */
    private void startCall() {
        AssistConfigBuilder config = config();
        // The agent name is what puts this session in call mode, and auto-accepting cobrowse lets
        // the agent share the screen without a user step.
        config.setAgentName("agent1").setErrorListener(event -> events.add(event.getError().name()))
                .setCobrowseAuthListener(AssistCobrowseAuthEvent::acceptCobrowse);
        Assist.startSupport(config.build(), app, callListener);
    }

    private Call callInProgress() throws InterruptedException {
        waitFor(() -> Phone.getLastCreated() != null && Phone.getLastCreated().getCurrentCall() != null
                && Phone.getLastCreated().getCurrentCall().getCallStatus() == CallStatus.IN_CALL);
        // Idling after the call is in progress lets UI work posted on call start run, so the video
        // overlay is shown before videoOverlay looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return Phone.getLastCreated().getCurrentCall();
    }

    /** The shown video overlay (assist_video_popup): the window that holds the end button. */
    private View videoOverlay() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        // The overlay is found as the shown window, among those the window manager holds, that
        // contains the end button.
        for (View window : windows.getViews()) {
            if (window.findViewById(id("assist_video_end")) != null && window.isShown()) {
                return window;
            }
        }
        throw new AssertionError("no video overlay showing");
    }

    private int id(String name) {
        return ResourceHelper.getId(app, name);
    }

    private Integer icon(String name) {
        return ResourceHelper.getDrawableId(app, name);
    }

    @Test
    public void agentSeesScreenAndCallVideoUntilItHangsUp() throws Exception {
        startCall();
        Call call = callInProgress();
        videoOverlay();

        AgentConsole agent = joinAgent("agent1");
        agent.requestCobrowse();
        // The agent must get both the screen and a CALL_VIDEO window that has chunks.
        waitFor(() -> agent.isInCobrowse() && agent.getScreenChunkCount() > 0
                && agent.getWindows().stream().anyMatch(w -> AgentConsole.CALL_VIDEO.equals(w.getKind())
                        && w.getChunkCount() > 0));

        // A remote hang-up must end the whole support session, not only the call.
        call.remoteEnd();
        waitFor(() -> events.contains("ended"));
        assertEquals(CallStatus.ENDED, call.getCallStatus());
    }

    @Test
    public void videoViewSetBeforeTheCallIsKeptAndReplacesTheOrientationListener() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // An accelerometer is added so that the manager has a sensor to register an orientation
        // listener on.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        AssistCallManager manager = new AssistCallManager(app);
        VideoSurface surface = new VideoSurfaceImpl(app, new Point(8, 8), manager);
        manager.setVideoView(surface);
        manager.onSurfaceRenderingStarted(surface);
        // Exactly one sensor listener shows that setting the view before the call left only one
        // listener registered.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        manager.onFrameSizeChanged(8, 8, null, surface);
        shadowOf(Looper.getMainLooper()).idle();
        manager.endCall();
    }

    @Test
    public void muteAndVideoButtonsToggleLocalMediaAndEndButtonEndsTheSession() throws Exception {
        startCall();
        Call call = callInProgress();
        View overlay = videoOverlay();
        Phone phone = Phone.getLastCreated();
        assertTrue(phone.isLocalAudioEnabled() && phone.isLocalVideoEnabled());

        // The first click opens the menu popup, and item 0 then turns off both local audio and
        // video.
        overlay.findViewById(id("assist_menu_button")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListPopupWindow menu = shadowOf(app).getLatestListPopupWindow();
        menu.performItemClick(0);
        assertFalse(phone.isLocalAudioEnabled() || phone.isLocalVideoEnabled());
        overlay.findViewById(id("assist_menu_button")).performClick();
        // The menu button is clicked twice more and the looper idled, so the popup's list is shown
        // again for the icon checks below.
        overlay.findViewById(id("assist_menu_button")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While muted, item 0 shows the unmute icon and item 1 the disabled video-off icon.
        assertEquals(icon("assist_unmute_button"), ((Map<?, ?>) menu.getListView().getAdapter().getItem(0)).get("icon"));
        assertEquals(icon("assist_video_off_disabled_button"), ((Map<?, ?>) menu.getListView().getAdapter().getItem(1)).get("icon"));
        menu.performItemClick(0);
        assertTrue(phone.isLocalAudioEnabled() && phone.isLocalVideoEnabled());
        // Item 1 toggles video only: audio stays on, and a second click turns video back on.
        menu.performItemClick(1);
        assertTrue(phone.isLocalAudioEnabled() && !phone.isLocalVideoEnabled());
        menu.performItemClick(1);
        assertTrue(phone.isLocalVideoEnabled());

        overlay.findViewById(id("assist_video_end")).performClick();
        waitFor(() -> events.contains("ended"));
        assertEquals(CallStatus.ENDED, call.getCallStatus());
    }

    @Test
    public void callFailuresReachTheAppAsMappedErrorsWithLocalisedMessages() throws Exception {
        // Without overlay permission the start fails at once, with no wait, and only the error
        // name is recorded.
        ShadowSettings.setCanDrawOverlays(false);
        startCall();
        assertEquals(List.of("VOICE_AND_VIDEO_PERMISSION_ERROR"), events);
        ShadowSettings.setCanDrawOverlays(true);

        // Each row is the call outcome, the error name the app gets, and the string resource of
        // the message. Several outcomes share CALL_ERROR and csdk_call_error.
        Object[][] table = {
                {Phone.Outcome.NOT_FOUND, "CALLEE_NOT_FOUND", "csdk_callee_not_found"},
                {Phone.Outcome.TIMED_OUT, "CALL_TIMEOUT", "csdk_call_timed_out"},
                {Phone.Outcome.DIAL_FAILED, "CALL_DIAL_FAILED", "csdk_call_error"},
                {Phone.Outcome.SESSION_NOT_STARTED, "CALL_SESSION_NOT_STARTED", "csdk_call_session_not_started"},
                {Phone.Outcome.GENERIC_ERROR, "CALL_ERROR", "csdk_call_error"},
                {Phone.Outcome.CREATION_FAILED, "CALL_CREATION_FAILED", "csdk_call_creation_failed"},
                {Phone.Outcome.ERROR, "CALL_ERROR", "csdk_call_error"},
                {Phone.Outcome.CALL_FAILED, "CALL_FAILED", "csdk_call_error"},
        };
        for (Object[] row : table) {
            events.clear();
            Phone.setNextOutcome((Phone.Outcome) row[0]);
            startCall();
            // Both entries of a failure, message and name, must arrive before the check.
            waitFor(() -> events.size() >= 2);
            String message = app.getString(ResourceHelper.getStringId(app, (String) row[2]));
            // For NOT_FOUND, for example, events must equal [the text of csdk_callee_not_found,
            // "CALLEE_NOT_FOUND"], message first. The outcome is the assertion's label.
            assertEquals(row[0].toString(), List.of(message, row[1]), events);
        }
    }
}
