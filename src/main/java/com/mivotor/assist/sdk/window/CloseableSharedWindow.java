package com.mivotor.assist.sdk.window;

import com.mivotor.assist.sdk.window.listener.OnSharedWindowClosedListener;

/**
 * A Shared window that can be closed with an event
 *
 */
public interface CloseableSharedWindow {

    /**
     * Registers a OnSharedWindowClosedListener to be called on close.
     *
     * @param listener
     */
    void addOnClosedListener(OnSharedWindowClosedListener listener);

}
