package com.mivotor.assist.sdk.window;

import com.mivotor.assist.sdk.window.listener.OnSharedWindowMovedListener;

/**
 * The resolution values for the shared mobile screen might not match the actual device screen resolution.
 * This means that any move coordinates will need to be mapped based on the resolution in the WebRTC stream.
 * The controller can add a listener to be informed of changes in resolution.
 * Once a value is received it can be used to map the coordinates before they are sent to the mobile device to be moved.
 * <h1>Example</h1>
 * <code>
 * 	window.addOnMovedListener(new OnSharedWindowMovedListener() {
 * </code>
 * <code>
 * &nbsp;&nbsp;	public void moved(int deltaX, int deltaY) {
 * </code>
 * <code>
 * &nbsp;&nbsp;&nbsp;&nbsp;  Log.d(TAG, "Move event received with coordinates " + deltaX + ", " + deltaY);
 * </code>
 * <code>
 * &nbsp;&nbsp;  }
 * </code>
 * <code>
 *  });
 * </code>
 *
 */
public interface MoveableSharedWindow extends SharedWindow {
    /**
     * Registers a OnSharedWindowMovedListener to be called on move of the shared window.
     *
     * @param listener
     */
    void addOnMovedListener(OnSharedWindowMovedListener listener);

    /**
     * Sends a move event and instructs the agent to move the window to be in this position
     *
     * @param x
     * @param y
     */
    void move(int x, int y);
}
