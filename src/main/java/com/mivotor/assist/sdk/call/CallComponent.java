/*
 * Ties the call manager to the assist session's video overlay, screen sharing and activity
 * lifecycle. Construction fails with a RuntimeException unless the call library's Call class can
 * be loaded. startCall builds a fresh AssistCallManager and overlay, then gives the manager a
 * listener that, on connection, attaches the video surface and starts screen sharing with the
 * overlay as a shared window, and on end or error posts to the main thread to end or stop the
 * session through AssistCore. Overlay buttons route to ending support and to the manager's mute
 * toggles.
 */
package com.mivotor.assist.sdk.call;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.mivotor.assist.sdk.call.overlay.AssistAgentVideoOverlay;
import com.mivotor.assist.sdk.call.overlay.impl.AssistAgentVideoOverlayImpl;
import com.mivotor.assist.sdk.call.overlay.impl.AssistUIButtonListener;
import com.mivotor.assist.sdk.call.window.CallVideoWindowController;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistErrorListener;
import com.mivotor.assist.sdk.config.impl.AssistMediaMode;
import com.mivotor.assist.sdk.core.AssistCallListener;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistInternalListener;
import com.mivotor.assist.sdk.core.AssistListenerWrapper;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.window.SharedWindowController;

import java.util.ArrayList;
import java.util.List;

public class CallComponent implements Application.ActivityLifecycleCallbacks {

    private AssistCallManager callManager;
    private Context context;
    private Handler uiThreadHandler;
    private AssistCore core;

    private static final String TAG = CallComponent.class.getSimpleName();
    /**
     * Loaded by name only to detect whether the call library is on the classpath.
     */
    private static final String CSDK_CLASS = "com.mivotor.fcsdk.android.phone.Call";
    private static final String MISSING_CALL_CAPABILITY_ERROR_MESSAGE = "missing_call_capability_error_message";

    public CallComponent(Context context, AssistCore core) {
        this.uiThreadHandler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.core = core;
        this.checkCsdkLibraryIsPresent(context);

        this.callManager = new AssistCallManager(context);
    }

    private void checkCsdkLibraryIsPresent(Context context) {
        try {
            Class.forName(CSDK_CLASS);
        } catch (ClassNotFoundException cnfe) {
            // Example: with the resource text missing or empty, the exception message is the key
            // "missing_call_capability_error_message" itself.
            String errorMessage = context.getResources().getString(ResourceHelper.getStringId(context, MISSING_CALL_CAPABILITY_ERROR_MESSAGE));
            if (errorMessage == null || errorMessage.isEmpty()) {
                // If the error key isn't found in the ResourceHelper, show the key itself as the error message.
                errorMessage = MISSING_CALL_CAPABILITY_ERROR_MESSAGE;
            }
            throw new RuntimeException(errorMessage);
        }
    }

    public void startCall(final AssistConfig config, AssistOverlayManager overlayManager, final AssistListenerWrapper listener) {
        // Created before setupVideoOverlay so the overlay built there is handed this manager; the
        // button listener reads the field on each click and so also uses it.
        this.callManager = new AssistCallManager(context);

        final AssistAgentVideoOverlay videoOverlay = setupVideoOverlay(config, overlayManager);

        this.callManager.startCall(config, new AssistCallListener() {
            @Override
            public void onCallEstablished() {
                // The manager posts onCallEstablished to the main thread, so the overlay is
                // touched directly here.
                videoOverlay.setVideoLoadingInProgress(false);

                // In voice-only mode the overlay's surface is never attached to the call.
                if (config.getMediaMode() != AssistMediaMode.TWO_WAY_VOICE_ONLY) {
                    CallComponent.this.callManager.setVideoView(videoOverlay.getVideoSurface());
                }

                SharedWindowController callVideoWindowController = new CallVideoWindowController(videoOverlay);

                List<SharedWindowController> windowList = new ArrayList<>();
                windowList.add(callVideoWindowController);
                // Screen sharing starts only once the call is established, with the video overlay
                // as its one shared window.
                CallComponent.this.core.startScreenSharing(config, windowList);
            }

            @Override
            public void onCallEnded() {
                Log.i(TAG, "onCallEnded() - agent ended CSDK call");
                CallComponent.this.uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CallComponent.this.core.endSupport();
                    }
                });
            }

            @Override
            public void onCallError(final AssistErrorListener.AssistError reason, final String message) {
                Log.i(TAG, "onCallError() - There has been a call error: " + message);
                // onCallError can arrive straight from the call library's callback thread, as from
                // onGenericError or onCallFailed, so the core and the app listener are reached
                // through the main thread.
                CallComponent.this.uiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The session is stopped before the app's listener hears the reason; the
                        // message may be null when no text exists for the status.
                        CallComponent.this.core.stopAssist();
                        listener.onSupportError(reason, message);
                    }
                });
            }
        });
    }

    private AssistAgentVideoOverlay setupVideoOverlay(AssistConfig config, AssistOverlayManager overlayManager) {
        // The overlay is registered with the overlay manager, then its surface is resumed and
        // shown black with loading in progress until onCallEstablished clears it.
        AssistAgentVideoOverlay videoOverlay = createAssistAgentVideoOverlay(overlayManager.getOverlaysParentView());
        overlayManager.addComponentOverlay(videoOverlay);

        videoOverlay.getVideoSurface().onResume();
        videoOverlay.getVideoSurface().setBackgroundColor(Color.BLACK);
        videoOverlay.setVideoLoadingInProgress(true);
        // Every mode except TWO_WAY_VOICE_AND_VIDEO starts with local video shown as muted,
        // matching the manager's initial isLocalVideoMuted.
        boolean localVideoMuted = (config.getMediaMode() != AssistMediaMode.TWO_WAY_VOICE_AND_VIDEO);
        videoOverlay.setLocalVideoMuted(localVideoMuted);
        return videoOverlay;
    }

    public void endCall() {
        callManager.endCall();
    }

    public AssistAgentVideoOverlay createAssistAgentVideoOverlay(View overlayParentView) {
        // The video surface is resumed and paused as the application returns to and leaves the foreground
        final AssistAgentVideoOverlayImpl videoOverlay = new AssistAgentVideoOverlayImpl(context, null, overlayParentView, callManager);
        videoOverlay.setUIButtonListener(uiButtonListener);
        videoOverlay.init();
        videoOverlay.setAssistAgentVideoListener(uiButtonListener);

        // Each overlay created here registers another internal listener with core, which keeps
        // resuming and pausing that overlay's surface.
        core.addInternalListener(new AssistInternalListener() {
            @Override
            public void onApplicationReturned() {
                videoOverlay.getVideoSurface().onResume();
            }

            @Override
            public void onApplicationLeft() {
                videoOverlay.getVideoSurface().onPause();
            }

            @Override
            public void onActivityChanged(Activity activity) {

            }
        });

        return videoOverlay;
    }

    /**
     * End Call goes through core.endSupport rather than the manager; the mute buttons flip state
     * in the current manager, and onSnapshot does nothing.
     */
    AssistUIButtonListener uiButtonListener = new AssistUIButtonListener() {
        @Override
        public void onEndCallInitiated() {
            Log.i(TAG, "User clicked End Call button - ending call and Assist session...");
            core.endSupport();
        }

        @Override
        public void onSnapshot() {

        }

        @Override
        public void onMuteCallToggleInitiated() {
            callManager.toggleMuteCurrentCall();
        }

        @Override
        public void onMuteVideoToggleInitiated() {
            callManager.toggleMuteVideoToAgent();
        }


    };

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Has no effect until the manager's Phone exists; the other lifecycle callbacks take no
        // action.
        callManager.setCameraOrientation();
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
