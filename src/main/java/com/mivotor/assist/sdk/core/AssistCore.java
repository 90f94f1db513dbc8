/*
 * Declares the operations the SDK core offers: starting and ending a support session, starting
 * screen sharing with a list of shared window controllers, access to the overlay, window and
 * document-share managers and the current activity, and per-agent cobrowse permission, pause and
 * resume.
 */
package com.mivotor.assist.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.window.SharedWindowController;

import java.util.List;

public interface AssistCore {

    void addInternalListener(AssistInternalListener listener);
    void startSupport(AssistConfig config, AssistListener listener);
    void startScreenSharing(AssistConfig config, List<SharedWindowController> sharedWindowControllers);
    /**
     * In AssistCoreImpl this ends any call, runs stopAssist, logs out and reports the end, while
     * stopAssist only tears the session down.
     */
    void endSupport();
    void stopAssist();

    AssistOverlayManager getOverlayManager();
    WindowManager getWindowManager();
    Activity getCurrentActivity();
    Context getApplicationContext();
    Class getAssistServiceClass();
    int getKeyboardAdjustPanYOffset();
    void terminate();
    boolean isApplicationActive();
    boolean isApplicationStopping();

    AssistDocumentShareManager getDocumentShareManager();

    void allowCobrowseForAgent(Agent agent);
    void disallowCobrowseForAgent(Agent agent);
    void pauseCobrowse();
    void resumeCobrowse();
    void sendConsumerEndSupport();
}
