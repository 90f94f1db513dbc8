/*
 * Declares starting, with or without a messenger, and stopping the service, plus messenger
 * registration and a forced screen refresh; the nested listener reports when the service is ready.
 */
package com.mivotor.assist.sdk.core;

import android.os.Messenger;

/**
 * 
 * Starts and stops the AssistService.
 */
public interface AssistServiceController {

    public abstract void startService(Messenger messenger, OnServiceStartedListener serviceStartedListener);

    public abstract void startService(OnServiceStartedListener serviceStartedListener);

    public abstract void stopService();

    public abstract void addMessenger(Messenger messenger);

    public abstract void removeMessenger(Messenger messenger);

    public abstract void forceRefreshScreenData();

    public interface OnServiceStartedListener {

        void onServiceStarted();
    }

}
