/*
 * Callback receiving a shared window's new width and height.
 */
package com.mivotor.assist.sdk.window.listener;

public interface OnSharedWindowSizeChangedListener {
    void onSharedWindowSizeChanged(int newWidth, int newHeight);
}
