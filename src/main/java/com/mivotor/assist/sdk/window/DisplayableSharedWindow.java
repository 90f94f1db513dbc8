package com.mivotor.assist.sdk.window;

import com.mivotor.assist.sdk.overlay.AssistImageOverlay;
import com.mivotor.assist.sdk.overlay.AssistOverlay;

/**
 * A Shared window with images and an overlay
 *
 */
public interface DisplayableSharedWindow extends SharedWindow {
    /**
     * Will set up image tracking on provided <code>overlay</code> to the SDK.
     * <p>
     * When the image in the overlay changes its image will be sent on the topic until the SDK is closed.
     *
     * @param overlay The AssistOverlay containing the image being tracked
     * @param fullImage should all of the image be sent or just the visible portion
     */
    void linkWithOverlayAndSendImage(AssistOverlay overlay, boolean fullImage);

    /**
     * Will set up image tracking on provided <code>overlay</code> to the SDK.
     * <p>
     * When the image in the overlay changes its image will be sent on the topic until the SDK is closed.
     *
     * @param overlay The AssistOverlay containing the image being tracked
     * @param fullImage should all of the image be sent or just the visible portion
     */
    void linkWithOverlayAndSendImageBytes(AssistImageOverlay overlay, boolean fullImage);
}
