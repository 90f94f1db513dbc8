/*
 * Callback receiving a shared window's new x and y position.
 */
package com.mivotor.assist.sdk.window.listener;

public interface OnSharedWindowMovedListener {
    void onSharedWindowMoved(int newX, int newY);
}
