/*
 * Receives overlay moves, size changes and closes, with each close flagged as a user action or
 * not.
 */
package com.mivotor.assist.sdk.overlay;

public interface OverlayListener {
    void onOverlayMoved(final int x, final int y);
    void onOverlaySizeChanged(final int width, final int height);
    void onOverlayClosed(boolean userAction);
}
