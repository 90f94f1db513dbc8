package com.mivotor.assist.sdk.call.overlay;

import com.mivotor.assist.sdk.call.overlay.impl.AssistUIButtonListener;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.fcsdk.android.phone.VideoSurface;

/**
 * This interface defines functionality for an overlay that represents the
 * agent's video remotely from the customer's device
 */
public interface AssistAgentVideoOverlay extends AssistOverlay {

    /**
     * Shows an in progress spinner for when the video is loading. Call once when waiting
     * for a video to appear, and again when the video has loaded.
     * @param loading true or false depending on the state of loading
     */
    void setVideoLoadingInProgress(boolean loading);

    /**
     * Returns a videoSurface that can be used to set the video stream
     * @return videoSurface
     */
    VideoSurface getVideoSurface();

    /**
     * Method to assign a AssistUIButtonListener to the
     * AssistAgentVideoOverlayImpl. The AssistUIButtonListener must
     * be set via this method to receive UIButton callbacks
     *
     * @param listener A listener implementation for receiving callbacks
     */
    void setAssistAgentVideoListener(AssistUIButtonListener listener);

    /**
     * Allows the initial state of the video muting to be set.
     *
     * @param localVideoMuted Should video be muted
     */
    void setLocalVideoMuted(boolean localVideoMuted);
}
