package com.mivotor.assist.sdk.core;

import android.app.Application;

/**
 * Provides an instance of the {@link AssistCore} to all classes in an Android application
 * that extends this class.
 *
 */

public class AssistApplicationImpl extends Application implements AssistApplication {
    private AssistCore core;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per process in onCreate, so it is ready before any startSupport call.
        core = new AssistCoreImpl(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only on emulated processes, so real devices never reach this
        // teardown.
        core.terminate();
        core = null;
    }

    @Override
    public AssistCore getAssistCore() {
        return core;
    }
}
