/*
 * Runs screen sharing for one session once the root topic is open. The constructor builds the
 * input manager, the screen-share window on the root topic and its mouse handler, and registers as
 * an internal listener of AssistCore for app-left and app-returned events. openScreenShareWindow
 * opens the private topic and, on the main thread, creates the replication handler's Messenger and
 * starts the service; replication is only running while that Messenger is added to the service
 * proxy. Two flags, paused by the app and left by the user, combine into one paused state, and
 * only a change of that state sends a message to the agents and stops or restarts replication.
 */
package com.mivotor.assist.sdk.aed.impl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.util.Log;

import com.mivotor.assist.aed.AEDPrivateTopic;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistAgentCobrowseListener;
import com.mivotor.assist.sdk.config.impl.AssistConfigImpl;
import com.mivotor.assist.sdk.core.AssistAgentCobrowseListenerDefaultImpl;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistInternalListener;
import com.mivotor.assist.sdk.core.AssistServiceController;
import com.mivotor.assist.sdk.core.AssistServiceProxy;
import com.mivotor.assist.sdk.mouse.impl.ScreenShareClickedHandler;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.permissions.PermissionChecker;
import com.mivotor.assist.sdk.screen.OnScreenUpdateListener;
import com.mivotor.assist.sdk.screen.impl.ScreenReplicationEventHandler;
import com.mivotor.assist.sdk.web.WebViewInputElementsListenerManager;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.ScreenShareWindow;
import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.SharedWindowController;
import com.mivotor.assist.sdk.window.impl.AbstractSharedWindow;
import com.mivotor.assist.sdk.window.impl.SharedWindowBuilder;

import java.util.HashMap;
import java.util.List;

/**
 * Shares the screen of one support session: the screen-share window on its private topic, the
 * replication of the screen to the agents in it, the input manager and the windows of the
 * controllers. Built on the main thread once the root topic is open.
 */
public class AssistAEDScreenManager implements AssistInternalListener {

    private static final String TAG = AssistAEDScreenManager.class.getSimpleName();

    private final AssistCore core;
    private final AssistConfig config;
    private final List<SharedWindowController> controllers;
    private final AssistAEDInputManager inputManager;
    private final ScreenShareWindow screenShareWindow;
    private final AssistServiceProxy serviceProxy;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until startScreenSharingService runs; replication methods skip the proxy until then.
     */
    private Messenger screenMessenger;

    /**
     * Paused by the app (pauseCobrowse), and left by the user (the app in the background).
     */
    private volatile boolean cobrowsePaused = false;
    /**
     * Either flag alone pauses sharing; sharing resumes only when both are false.
     */
    private volatile boolean applicationLeft = false;

    public AssistAEDScreenManager(AssistCore core, AssistConfig config, AEDTopic rootTopic,
                                  List<SharedWindowController> controllers) {
        this.core = core;
        this.config = config;
        this.controllers = controllers;

        // The screen-share window reads the agent cobrowse listener without a null check.
        if (config.getAgentCobrowseListener() == null) {
            ((AssistConfigImpl) config).setAssistAgentCobrowseListener(
                    new AssistAgentCobrowseListenerDefaultImpl(config.getCobrowseAuthListener(), core));
        }

        PermissionChecker permissionChecker = new PermissionChecker(core.getApplicationContext());
        inputManager = new AssistAEDInputManager(rootTopic, this,
                WebViewInputElementsListenerManager.getInstance(), core, permissionChecker, config);
        screenShareWindow = new SharedWindowBuilder().createScreenShareWindow(rootTopic, core, config,
                this, inputManager);
        screenShareWindow.addOnAgentMouseEventListener(
                new ScreenShareClickedHandler(this, core, inputManager, permissionChecker));
        serviceProxy = new AssistServiceProxy(core);
        // From here on the core calls onApplicationLeft and onApplicationReturned on this manager.
        core.addInternalListener(this);
    }

    /**
     * Opens the private screen-share topic; once open, starts the service that drives the
     * replication and the input manager.
     */
    void openScreenShareWindow() {
        // The private topic opens with an empty permission map.
        screenShareWindow.openPrivateTopic(new AssistAEDListenerWrapper() {
            @Override
            public void onOpened(SharedWindow window) {
                AssistAgentCobrowseListener agentListener = config.getAgentCobrowseListener();
                // Only the default listener is handed the screen-share topic; a listener the app
                // supplied is left as it is.
                if (agentListener instanceof AssistAgentCobrowseListenerDefaultImpl) {
                    ((AssistAgentCobrowseListenerDefaultImpl) agentListener)
                            .setScreenShareTopic((AEDPrivateTopic) window.getTopic());
                }
                // Posted to the main looper so the service start runs on the main thread whichever
                // thread reports the open.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startScreenSharingService();
                    }
                });
            }
        }, new HashMap<Integer, AEDTopicPermission>());
    }

    private void startScreenSharingService() {
        ScreenReplicationEventHandler replicationHandler = new ScreenReplicationEventHandler(core, this,
                core.getOverlayManager().getAnnotationsOverlay());
        replicationHandler.setOnScreenUpdateListener(new OnScreenUpdateListener() {
            @Override
            public void onScreenUpdate() {
                if (core.getOverlayManager().getAnnotationsOverlay().isClearAnnotationOnScreenChangeEnabled()) {
                    core.getOverlayManager().getAnnotationsOverlay().clearAllAnnotations();
                }
            }
        });
        // Created before startService so the started callback's startScreenReplication finds a
        // non-null Messenger to add.
        screenMessenger = new Messenger(replicationHandler);
        serviceProxy.startService(new AssistServiceController.OnServiceStartedListener() {
            @Override
            public void onServiceStarted() {
                inputManager.attachToService(serviceProxy);
                // An agent may have joined before the service was bound.
                if (AgentUtil.isAnyAgentInTopic(screenShareWindow.getTopic())) {
                    startScreenReplication();
                }
            }
        });
        // Called right after asking for the service to start, not from the started callback.
        inputManager.initialise();
    }

    public ScreenShareWindow getScreenShareWindow() {
        return screenShareWindow;
    }

    public boolean isScreenSharingPaused() {
        return cobrowsePaused || applicationLeft;
    }

    public List<Agent> getAgentsAllowedInCobrowse() {
        return screenShareWindow.getAgentsAllowedInCobrowse();
    }

    public void startScreenReplication() {
        // Before the service is started there is no Messenger to add, but the full refresh is
        // still requested.
        if (screenMessenger != null) {
            serviceProxy.addMessenger(screenMessenger);
        }
        refresh();
    }

    public void pauseScreenShareReplication() {
        if (screenMessenger != null) {
            serviceProxy.removeMessenger(screenMessenger);
        }
    }

    /**
     * The next screen sent is sent in full.
     */
    public void refresh() {
        serviceProxy.forceRefreshScreenData();
    }

    /**
     * Opens each controller's window on the screen-share topic, or sends its overlay again if the
     * window is open.
     */
    public void refreshOrOpenUIWindows(final boolean forceImageResend) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SharedWindowController controller : controllers) {
                    SharedWindow window = controller.getWindow();
                    if (window == null) {
                        // A controller without a window gets one opened on the screen-share topic;
                        // an open window that is not displayable, or has no overlay, is left
                        // alone.
                        controller.openWindow(screenShareWindow.getTopic(), config, core);
                    } else if (window instanceof DisplayableSharedWindow && controller.getOverlay() != null) {
                        ((DisplayableSharedWindow) window).linkWithOverlayAndSendImage(controller.getOverlay(),
                                forceImageResend);
                    }
                }
            }
        });
    }

    public void stopScreenSharingService() {
        // The Messenger is removed before the service stops, then every controller window is
        // closed.
        pauseScreenShareReplication();
        serviceProxy.stopService();
        for (SharedWindowController controller : controllers) {
            controller.closeWindow();
        }
    }

    public void allowCobrowseForAgent(Agent agent) {
        // Cast via AgentUtil, so only AgentImpl agents are accepted.
        screenShareWindow.updatePermissionForAgent(AEDTopicPermission.ALLOWED, AgentUtil.getAgentImpl(agent));
    }

    public void disallowCobrowseForAgent(Agent agent) {
        screenShareWindow.updatePermissionForAgent(AEDTopicPermission.DENIED, AgentUtil.getAgentImpl(agent));
    }

    public void pauseCobrowse() {
        // Each entry point changes one flag and passes the other one through unchanged.
        setPaused(true, applicationLeft);
    }

    public void resumeCobrowse() {
        setPaused(false, applicationLeft);
    }

    @Override
    public void onApplicationLeft() {
        setPaused(cobrowsePaused, true);
    }

    @Override
    public void onApplicationReturned() {
        setPaused(cobrowsePaused, false);
    }

    @Override
    public void onActivityChanged(Activity current) {
    }

    /**
     * Tells the agents when sharing stops or starts again; the screen is sent in full on resuming.
     */
    private synchronized void setPaused(boolean byApp, boolean byLeaving) {
        // Example: paused by the app and then leaving gives true to true, so nothing is sent.
        // Returning keeps it paused by the app, so again nothing. Resuming then goes true to false
        // and sends the returned message.
        boolean wasPaused = isScreenSharingPaused();
        cobrowsePaused = byApp;
        applicationLeft = byLeaving;
        boolean paused = isScreenSharingPaused();
        // Before the private topic exists the flags are still updated, so a later change is
        // compared with them; nothing is sent now.
        if (screenShareWindow.getTopic() == null || wasPaused == paused) {
            return;
        }
        if (paused) {
            Log.i(TAG, "Cobrowse paused");
            pauseScreenShareReplication();
            screenShareWindow.sendAssistAppLeftMessage();
        } else {
            Log.i(TAG, "Cobrowse resumed");
            screenShareWindow.sendAssistAppReturnedMessage();
            // Replication restarts only when an agent is in the topic; otherwise an agent joining
            // later must start it.
            if (AgentUtil.isAnyAgentInTopic(screenShareWindow.getTopic())) {
                startScreenReplication();
            }
        }
    }

    /**
     * The connection came back: the screen-share window is told, since private topics hear of
     * their reconnection from no one else.
     */
    void onConnectionReconnected() {
        // Null until the private topic has opened; then there is nothing to tell.
        AEDTopic topic = screenShareWindow.getTopic();
        if (topic != null) {
            ((AbstractSharedWindow) screenShareWindow).onTopicReconnected(topic);
        }
    }
}
