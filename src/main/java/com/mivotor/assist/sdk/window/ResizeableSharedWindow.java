package com.mivotor.assist.sdk.window;

import com.mivotor.assist.sdk.window.listener.OnSharedWindowSizeChangedListener;

/**
 *The resolution values for the shared mobile screen might not match the actual device screen resolution.
 * This means that any move coordinates will need to be mapped based on the resolution in the WebRTC stream.
 * <p>
 *  The controller can add a listener to be informed of changes in resolution.
 *  <p>
 *  Once a value is received it can be used to map the coordinates before they are sent to the mobile device to be moved.
 *  <p>
 * <blockquote>
 *     <hr/>
 * <pre>
 * 	window.addOnSizeChangedListener(new OnSharedWindowSizeChangedListener() {
 *      &#064;Override
 *      public void sizeChanged(int width, int height) {
 *          Log.d("AV", "Size change event received with coordinates " + width + ", " + height);
 *      }
 * });
 * </pre>
 * <hr/>
 * </blockquote>
 *
 */
public interface ResizeableSharedWindow extends SharedWindow {
    /**
     * Registers a OnSharedWindowSizeChangedListener to be called on resize of the shared window.
     *
     * @param listener
     */
    void addOnSizeChangedListener(OnSharedWindowSizeChangedListener listener);
}
