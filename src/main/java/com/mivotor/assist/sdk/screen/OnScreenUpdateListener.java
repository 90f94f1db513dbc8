package com.mivotor.assist.sdk.screen;

/**
 * Provides notification of significant changes to the screen that should cause
 * annotations to clear.
 *
 * This event designed for internal use by the SDKs. Customers shouldn't need
 * to worry about it.
 *
 */
public interface OnScreenUpdateListener {

    /**
     * Invoked when the screen changes in a significant way.
     */
    void onScreenUpdate();
}
