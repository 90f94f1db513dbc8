package com.mivotor.assist.sdk.screen;

/**
 * Provides notification of a change to the screen size.
 *
 */
public interface OnScreenSizeChangedListener {
    /**
     * Invoked when the screen size has changed.
     *
     * @param width  The new screen width.
     * @param height The new screen height.
     */
    void onScreenSizeChanged(int width, int height);
}
