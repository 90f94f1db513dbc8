package com.mivotor.assist.sdk.video;

/**
 * Provides access to the {@link android.view.View} capture mechanism.
 */
public interface Captureable {

    /**
     * Asynchronously capture a single screenshot of a {@link android.view.View}.
     *
     * @param listener the listener to be called when the capture has completed.
     */
    void capture(OnScreenshotCapturedListener listener);
}
