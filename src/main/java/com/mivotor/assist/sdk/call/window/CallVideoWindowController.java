/*
 * Opens a moveable, displayable, non-interactive shared window for agent video, but only while the
 * video overlay is showing, and links the overlay to that window when a participant joins.
 * openWindow creates and stores the window, getWindow exposes it, and closeWindow closes it and
 * clears the field. So getWindow yields null before opening, after closing, or when the overlay
 * was hidden at open time.
 */
package com.mivotor.assist.sdk.call.window;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.aed.impl.AssistAEDListenerWrapper;
import com.mivotor.assist.sdk.call.overlay.AssistAgentVideoOverlay;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.SharedWindowController;
import com.mivotor.assist.sdk.window.impl.SharedWindowBuilder;

/**
 * Controls a call video window.  Calls to {@link #getWindow()} will return null until after a call to
 * {@link #openWindow(AEDTopic, AssistConfig, AssistCore)}
 */
public class CallVideoWindowController implements SharedWindowController {
    private static final String TAG = CallVideoWindowController.class.getSimpleName();

    private SharedWindow videoWindow;
    private AssistAgentVideoOverlay videoOverlay;

    public CallVideoWindowController(AssistAgentVideoOverlay videoOverlay) {
        this.videoOverlay = videoOverlay;
    }

    @Override
    public void openWindow(AEDTopic screenshareTopic, AssistConfig supportConfig, AssistCore core) {
        Log.i(TAG, "openWindow video window");
        // When the overlay is hidden nothing is created and videoWindow keeps whatever value it
        // already had.
        if (videoOverlay.isShowing()) {
            SharedWindowBuilder sharedWindowBuilder = new SharedWindowBuilder();
            sharedWindowBuilder.setMoveable(true).setDisplayable(true).setInteractive(false);

            videoWindow = sharedWindowBuilder.create(screenshareTopic, core, supportConfig);
            videoWindow.open(new AssistAEDListenerWrapper() {
                // Runs on every participant join, so the overlay is linked and an image sent again
                // for each joiner; the cast throws ClassCastException if the created window is not
                // a DisplayableSharedWindow.
                @Override
                public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
                    ((DisplayableSharedWindow) videoWindow).linkWithOverlayAndSendImage(videoOverlay, true);
                }
            });
        }
    }

    @Override
    public void closeWindow() {
        if (videoWindow != null) {
            videoWindow.close();
            // Clearing the field makes a repeated closeWindow a no-op and makes getWindow return
            // null.
            videoWindow = null;
        }
    }

    @Override
    public SharedWindow getWindow() {
        return videoWindow;
    }

    @Override
    public AssistOverlay getOverlay() {
        return videoOverlay;
    }
}
