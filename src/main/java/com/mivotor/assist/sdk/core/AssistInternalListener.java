package com.mivotor.assist.sdk.core;

import android.app.Activity;

/**
 * Internal interface for use with Assist's internal ActivityLifecycleCallbacks listener
 */
public interface AssistInternalListener {

    /**
     * Triggered when the application leaves the foreground
     */
    void onApplicationLeft();

    /**
     * Triggered when the application returns to the foreground
     */
    void onApplicationReturned();

    /**
     * Triggered when the current activity has changed
     *
     * @param current the current activity
     */
    void onActivityChanged(Activity current);
}
