/*
 * Places and controls one voice or video call to an agent for an assist session. startCall copies
 * settings from AssistConfig, derives the video flags from the media mode and calls createUC,
 * which builds a UC object with the session token and starts its session on a background
 * AsyncTask. onSessionStarted then takes the Phone, creates the call to the agent name and
 * attaches any stored video surface. Call status changes become AssistCallListener callbacks
 * posted to the main looper, with text from AssistCallMessageLocaliser. The activeCall flag links
 * these steps, and the mute and orientation methods act on the Phone, so they have effect only
 * after onSessionStarted has set it.
 */
package com.mivotor.assist.sdk.call;

import android.content.Context;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistErrorListener;
import com.mivotor.assist.sdk.config.impl.AssistMediaMode;
import com.mivotor.assist.sdk.core.AssistCallListener;
import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallCreationException;
import com.mivotor.fcsdk.android.phone.CallListener;
import com.mivotor.fcsdk.android.phone.CallStatus;
import com.mivotor.fcsdk.android.phone.CallStatusInfo;
import com.mivotor.fcsdk.android.phone.Phone;
import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.VideoSurfaceListener;
import com.mivotor.fcsdk.android.uc.UC;
import com.mivotor.fcsdk.android.uc.UCFactory;
import com.mivotor.fcsdk.android.uc.UCListener;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

public final class AssistCallManager implements UCListener, CallListener,
        VideoSurfaceListener {
    private static final String TAG = AssistCallManager.class.getSimpleName();
    private UC uc;
    /**
     * Set by onSessionStarted when a call is created and cleared by cleanUpUCSession; while it is
     * null the mute toggles skip and isCallActive returns false.
     */
    private Call call;
    private Phone phone;
    private String userToCall;
    private String sessionKey;
    /**
     * True from startCall until endCall or an ENDED, NOT_FOUND, TIMED_OUT or ERROR status;
     * onSessionStarted creates a call only while it is true, and an IN_CALL status seen while it
     * is false ends that call.
     */
    private boolean activeCall = false;
    /**
     * False means local audio is on; each toggleMuteCurrentCall passes the current value to
     * enableLocalAudio and then flips it.
     */
    private boolean isMuted = false;
    /**
     * Starts true whenever the media mode leaves local video off, so the call-wide mute toggle
     * leaves the camera alone in those modes.
     */
    private boolean isLocalVideoMuted = false;
    private boolean localVideoEnabled;
    private boolean videoEnabled;
    private int displayRotation;
    /**
     * Kept so onSessionStarted can attach it to a call created after setVideoView ran.
     */
    private VideoSurface videoSurface;
    private AssistCallListener callListener;
    private CameraOrientationListener cameraOrientationListener;
    private AssistMediaMode mediaMode;
    private AssistCallMessageLocaliser messageLocaliser;

    private Context context;
    private TrustManager trustManager;
    private HostnameVerifier hostnameVerifier;

    public AssistCallManager(Context context) {
        this.context = context;
        this.messageLocaliser = new AssistCallMessageLocaliser(context);
    }

    /**
     * createUC runs last, after every field it and onSessionStarted read has been set; mediaMode
     * must be set before isLocalVideoEnabled and isVideoEnabled, which read the field rather than
     * the config.
     */
    public void startCall(AssistConfig config, AssistCallListener callback) {
        this.activeCall = true;
        this.isMuted = false;

        this.userToCall = config.getAgentName();
        this.mediaMode = config.getMediaMode();
        this.hostnameVerifier = config.getHostnameVerifier();
        this.trustManager = config.getTrustManager();
        this.localVideoEnabled = isLocalVideoEnabled();
        // Example: in TWO_WAY_VOICE_ONLY, localVideoEnabled is false, so isLocalVideoMuted starts
        // true and videoEnabled is false.
        this.isLocalVideoMuted = !localVideoEnabled;
        this.videoEnabled = isVideoEnabled();
        this.callListener = callback;
        this.sessionKey = config.getSessionToken();
        createUC();
    }

    /**
     * Only TWO_WAY_VOICE_AND_VIDEO turns on the local camera; every other value, null included,
     * gives false.
     */
    private boolean isLocalVideoEnabled() {
        if (this.mediaMode == AssistMediaMode.TWO_WAY_VOICE_AND_VIDEO)
            return true;

        return false;
    }

    /**
     * Only TWO_WAY_VOICE_ONLY turns video off; every other value, null included, gives true, so a
     * mode that is neither of these two receives video while sending none.
     */
    private boolean isVideoEnabled() {
        if (this.mediaMode == AssistMediaMode.TWO_WAY_VOICE_ONLY)
            return false;
        return true;
    }

    /**
     * The surface is always stored, and attached at once only when a call already exists;
     * onSessionStarted attaches it to a call placed later. The orientation listener replaces any
     * earlier one and is started in either case.
     */
    public void setVideoView(VideoSurface vs) {
        this.videoSurface = vs;
        if (this.call != null) {
            this.call.setVideoView(vs);
        }
        if (cameraOrientationListener != null) {
            cameraOrientationListener.destroy();
        }
        cameraOrientationListener = new CameraOrientationListener(context, this);
        cameraOrientationListener.enable();
    }

    public Phone getPhone() {
        return this.phone;
    }

    /**
     * activeCall is cleared first so an IN_CALL status that arrives afterwards ends the call
     * instead of reporting it established. With no call yet, only the flag and the orientation
     * listener are cleared, and onSessionStarted then skips creating a call because the flag is
     * false.
     */
    public void endCall() {
        Log.i(TAG, "Consumer has requested to end call...");
        this.activeCall = false;
        if (cameraOrientationListener != null) {
            cameraOrientationListener.destroy();
        }
        cameraOrientationListener = null;
        if (this.call != null) {
            this.call.end();
            cleanUpUCSession();
        } else {
            Log.e(TAG, "Call is null - Ouch!");
        }
    }

    /**
     * A second call only finds uc null; the call reference is dropped without ending it, so
     * callers end the call first, as endCall and onStatusChanged do.
     */
    public void cleanUpUCSession() {
        this.call = null;
        if (this.uc != null) {
            this.uc.stopSession();
        }
        this.uc = null;
    }

    /**
     * Sets the outgoing video rotation from the camera mounting angle plus the screen rotation;
     * does nothing until onSessionStarted has set phone.
     */
    public void setCameraOrientation() {
        if (this.phone != null) {
            Display mDisplay = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            this.displayRotation = mDisplay.getRotation();

            // Prefer the front facing camera, otherwise fall back to the last camera found
            Camera.CameraInfo camInfo = null;

            // Keeps the first front-facing camera; without one, camInfo ends as the last camera
            // listed, and with no cameras it stays null and no orientation is set.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo tempCameraData = new Camera.CameraInfo();
                Camera.getCameraInfo(i, tempCameraData);
                if (tempCameraData.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Log.i(TAG, "Got front facing camera");
                    camInfo = tempCameraData;
                    break;
                }
                camInfo = tempCameraData;
            }

            // getRotation returns 0 to 3 in quarter turns. Example: a front camera mounted at 270
            // with the display at rotation 1 gives (270 + 90) % 360 = 0.
            int displayRotationDegrees = this.displayRotation * 90;
            if (camInfo != null) {
                this.phone.setVideoOrientation((camInfo.orientation + displayRotationDegrees) % 360);
            }
        }
    }

    /**
     * Only logs when uc is null, which is the case before startCall and after cleanUpUCSession.
     */
    public void removeUCListener() {
        if (this.uc != null) {
            this.uc.removeListener(this);
        } else {
            Log.e(TAG,
                    "Failed to remove UC listener because UC object was null");
        }
    }

    /**
     * Same null rule as removeUCListener.
     */
    public void setUCListener() {
        if (this.uc != null) {
            this.uc.addListener(this);
        } else {
            Log.e(TAG,
                    "Failed to add UC listener because UC object was null");
        }
    }

    // // //
    // // // UCListener callbacks
    // // //

    @Override
    public void onConnectionLost() {
        // Only logged: neither this nor the other connection callbacks nor onSystemFailure change
        // activeCall or tell callListener.
        Log.e(TAG,
                "Got UCListener::onConnectionLost() callback - serious problems - check log files as nothing is passed back in the callback :-(");
    }

    @Override
    public void onConnectionReestablished() {
        Log.i(TAG,
                "Received UCListener::onConnectionReestablished() callback. Connection restored.");
    }

    @Override
    public void onConnectionRetry(int attemptNumber, long delayUntilNextAttempt) {
        Log.w(TAG, "Received UCListener::onConnectionRetry() callback. "
                + "attemptNumber: " + attemptNumber + " delayUntilNextAttempt: "
                + delayUntilNextAttempt);

    }

    @Override
    public void onGenericError(String error, String reason) {
        Log.e(TAG, "Received UCListener::onGenericError() callback. "
                + "Error: " + error + " Reason: " + reason);
        // Reported at once on the thread that delivered the callback rather than posted like the
        // status cases; CallComponent moves it to the main thread itself. callListener is only set
        // by startCall.
        callListener.onCallError(AssistErrorListener.AssistError.CALL_ERROR, this.messageLocaliser.localisedStringFromKey(AssistCallMessageLocaliser.CSDK_CALL_ERROR_KEY));
    }

    @Override
    public void onSessionNotStarted() {
        Log.e(TAG,
                "Got UCListener::onSessionNotStarted() callback - serious problems - check log files as nothing is passed back in the callback :-(");
        // activeCall stays set here; the error uses a fixed key rather than a call status.
        callListener.onCallError(AssistErrorListener.AssistError.CALL_SESSION_NOT_STARTED, this.messageLocaliser.localisedStringFromKey(AssistCallMessageLocaliser.CSDK_CALL_SESSION_NOT_STARTED_KEY));
    }

    @Override
    public void onSessionStarted() {
        Log.i(TAG,
                "Got UCListener::onSessionStarted() callback - about to make call..");
        // The flags are recomputed from mediaMode and local video is set on the phone before the
        // call is created.
        phone = uc.getPhone();
        localVideoEnabled = isLocalVideoEnabled();
        videoEnabled = isVideoEnabled();
        phone.enableLocalVideo(localVideoEnabled);

        // False when endCall ran before this point, in which case no call is placed.
        if (activeCall) {
            try {
                call = phone.createCall(userToCall, true, videoEnabled, this);
                // videoSurface is still null here if setVideoView has not run yet; setVideoView
                // attaches it later once the call exists.
                call.setVideoView(this.videoSurface);
            } catch (CallCreationException e) {
                Log.e(TAG,
                        "Failed to create call from UCListener::onSessionStarted() callback.",
                        e);
                callListener.onCallError(AssistErrorListener.AssistError.CALL_CREATION_FAILED, this.messageLocaliser.localisedStringFromKey(AssistCallMessageLocaliser.CSDK_CALL_CREATION_FAILED_KEY));
            }
        }
    }

    @Override
    public void onSystemFailure() {
        Log.e(TAG,
                "Got UCListener::onSystemFailure() callback - serious problems - check log files as nothing is passed back in the callback :-(");
    }

    // // //
    // // // VideoSurfaceListener and CallListener callbacks
    // // //

    @Override
    public void onFrameSizeChanged(int width, int height, VideoSurface.Endpoint endpoint, VideoSurface videosurface) {
        // Posted to the main looper since the change touches a view; colour 0 is fully
        // transparent, replacing the black CallComponent gives the surface before video arrives.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                videoSurface.setBackgroundColor(0);
            }
        });
    }

    @Override
    public void onSurfaceRenderingStarted(VideoSurface videosurface) {
        // Also reattaches the surface to the call and replaces the orientation listener, as
        // setVideoView does on every call.
        this.setVideoView(videosurface);
    }

    /**
     * This and the following CallListener callbacks take no action; status handling is in
     * onStatusChanged(Call, CallStatus).
     */
    @Override
    public void onMediaChangeRequested(Call call, boolean isInboundAudioEnabled,
                                       boolean isInboundVideoEnabled) {
    }

    @Override
    public void onRemoteDisplayNameChanged(Call call, String displayName) {
    }

    @Override
    public void onRemoteMediaStream(Call call) {
    }

    @Override
    public void onRemoteHeld(Call call) {
    }

    @Override
    public void onRemoteUnheld(Call call) {
    }

    @Override
    public void onStatusChanged(final Call thisCall, CallStatus callStatus) {
        // The listener callbacks are posted through this handler while activeCall is updated at
        // once on the callback thread, so isCallActive turns false before the listener hears of
        // the end.
        Handler handler = new Handler(Looper.getMainLooper());
        switch (callStatus) {
            case IN_CALL:
                if (activeCall) {
                    // This code needs to be run on the main UI thread
                    handler.post(new Runnable() {
                        public void run() {
                            // When the media mode keeps local video off, it is disabled again once
                            // connected; the camera is oriented before the established callback
                            // runs.
                            if (!localVideoEnabled) {
                                phone.enableLocalVideo(false);
                            }
                            setCameraOrientation();
                            callListener.onCallEstablished();
                        }
                    });

                    break;
                } else {
                    // A call that connects after endCall is ended and the session torn down here
                    // instead of being reported.
                    thisCall.end();
                    cleanUpUCSession();
                    break;
                }
            case ENDED:
                activeCall = false;

                // This code needs to be run on the main UI thread
                handler.post(new Runnable() {
                    public void run() {
                        callListener.onCallEnded();
                    }
                });
                break;
            case NOT_FOUND:
                activeCall = false;
                // This code needs to be run on the main UI thread
                handler.post(new Runnable() {
                    public void run() {
                        callListener.onCallError(AssistErrorListener.AssistError.CALLEE_NOT_FOUND, messageLocaliser.getLocalisedStringFromCallStatus(CallStatus.NOT_FOUND));
                    }
                });
                break;
            case TIMED_OUT:
                activeCall = false;
                // This code needs to be run on the main UI thread
                handler.post(new Runnable() {
                    public void run() {
                        callListener.onCallError(AssistErrorListener.AssistError.CALL_TIMEOUT, messageLocaliser.getLocalisedStringFromCallStatus(CallStatus.TIMED_OUT));
                    }
                });
                break;
            case ERROR:
                activeCall = false;
                Log.e(TAG, "There was an error starting support");
                // This code needs to be run on the main UI thread
                handler.post(new Runnable() {
                    public void run() {
                        callListener.onCallError(AssistErrorListener.AssistError.CALL_ERROR, messageLocaliser.getLocalisedStringFromCallStatus(CallStatus.ERROR));
                    }
                });
                break;
            // Other statuses, such as SETUP or RINGING, are ignored.
            default:
        }
    }

    @Override
    public void onStatusChanged(final Call thisCall, final CallStatusInfo callStatusInfo) {
        // In this class, this onStatusChanged(Call,CallStatus) handles call status.
    }

    @Override
    public void onCallFailed(Call thisCall, String message,
                             CallStatus callStatus) {
        Log.e(TAG, "Received CallListener::onCallFailed() callback. Call: "
                + thisCall + " Message: " + message + " callStatus: "
                + callStatus);
        // Unlike the status cases, activeCall is left unchanged and the error is reported without
        // posting; the message is null for a status the localiser has no key for.
        callListener.onCallError(AssistErrorListener.AssistError.CALL_FAILED, this.messageLocaliser.getLocalisedStringFromCallStatus(callStatus));

    }

    @Override
    public void onDialFailed(Call thisCall, String message,
                             CallStatus callStatus) {
        Log.e(TAG, "Received CallListener::onDialFailed() callback. Call: "
                + thisCall + " Message: " + message + " callStatus: "
                + callStatus);
        callListener.onCallError(AssistErrorListener.AssistError.CALL_DIAL_FAILED, this.messageLocaliser.getLocalisedStringFromCallStatus(callStatus));
    }

    @Override
    public void onInboundQualityChanged(Call thisCall, int quality) {
        Log.w(TAG,
                "Received CallListener::onInboundQualityChanged() callback. Call: "
                        + thisCall + " inboundQuality: " + quality);
    }

    private void createUC() {
        // The session token goes to createUc; the trust manager and hostname verifier are set only
        // when the config supplied them.
        this.uc = UCFactory.createUc(this.context, this.sessionKey, this);

        if (this.trustManager != null) {
            this.uc.setTrustManager(this.trustManager);
        }

        if (this.hostnameVerifier != null) {
            this.uc.setHostnameVerifier(this.hostnameVerifier);
        }
        // Start the UC session off the main UI thread
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                Log.v(TAG, "starting the UC");
                if (AssistCallManager.this.uc != null) {
                    AssistCallManager.this.uc.setNetworkReachable(true);
                    AssistCallManager.this.uc.startSession();
                }
                return null;
            }

        }.execute();
    }

    /**
     * Example: activeCall true with the call IN_CALL gives true; the same call in ENDED or ERROR,
     * or no call before onSessionStarted, gives false.
     */
    public boolean isCallActive() {
        return activeCall
                && call != null
                && !(call.getCallStatus() == CallStatus.ENDED || call
                .getCallStatus() == CallStatus.ERROR);
    }

    public void toggleMuteCurrentCall() {
        if (activeCall && call != null) {
            // The argument is the state before the flip: when unmuted, isMuted is false, so audio
            // is disabled and isMuted becomes true; the next toggle passes true and turns audio
            // back on.
            this.phone.enableLocalAudio(this.isMuted);
            // Video follows the audio mute only when it is not muted on its own, so unmuting the
            // call does not turn on a camera the user had turned off.
            if (!isLocalVideoMuted) {
                this.phone.enableLocalVideo(this.isMuted);
            }
            this.isMuted = !this.isMuted;
        }
    }

    public void toggleMuteVideoToAgent() {
        if (activeCall && call != null) {
            // Same flip pattern; in modes without local video the flag starts true, so the first
            // toggle turns the camera on.
            this.phone.enableLocalVideo(this.isLocalVideoMuted);
            this.isLocalVideoMuted = !this.isLocalVideoMuted;
        }
    }
}
