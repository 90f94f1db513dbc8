package com.mivotor.assist.sdk.video;

import android.graphics.Bitmap;

/**
 * Used to indicate that capture has finished.
 */
public interface OnScreenshotCapturedListener {

    /**
     * Will be called when the {@link android.view.View} has been captured.
     *
     * @param bitmap the {@link android.view.View} capture.
     */
    void onScreenshotCaptured(Bitmap bitmap);
}
