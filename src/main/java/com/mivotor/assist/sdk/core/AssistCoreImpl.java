/*
 * Runs an assist support session for the host application. startSupport checks overlay permission
 * and initialises the overlays, then either logs in on a background HandlerThread to get a session
 * token or, when the config already has one, goes straight to startAssistanceSession. That method
 * picks correlation mode (no agent name: screen sharing through AssistAEDManager) or a voice call
 * through CallComponent. endSupport ends any call, calls stopAssist to dismiss overlays and close
 * screen sharing and listeners, logs out and reports onSupportEnded. An activity lifecycle handler
 * keeps the current activity, web views, overlays and internal listeners matched to what is on
 * screen.
 */
package com.mivotor.assist.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.mivotor.assist.sdk.aed.AssistAEDListener;
import com.mivotor.assist.sdk.aed.impl.AssistAEDManager;
import com.mivotor.assist.sdk.aed.impl.AssistAEDScreenManager;
import com.mivotor.assist.sdk.call.CallComponent;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistAgentCobrowseListener;
import com.mivotor.assist.sdk.config.impl.AssistAnnotationListener;
import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.sdk.config.impl.AssistConfigImpl;
import com.mivotor.assist.sdk.config.impl.AssistErrorListener;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.web.WebViewInputElementsListenerManager;
import com.mivotor.assist.sdk.window.SharedWindowController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Passes itself to AssistAEDManager in two constructor arguments and to CallComponent, so those
 * components call back into this object.
 */
public class AssistCoreImpl implements AssistAEDListener, AssistCore {
    private static final String TAG = AssistCoreImpl.class.getSimpleName();

    /**
     * Told about activity changes and the app leaving or returning; stopAssist empties it, and
     * initOverlayManager adds the spotlight overlay back.
     */
    private List<AssistInternalListener> internalListeners;
    private WebViewInputElementsListenerManager webViewListenerManager;

    private CallComponent callComponent;

    private AssistOverlayManager overlayManager;
    private WindowManager windowManager;
    private Activity currentActivity;
    private AssistAEDManager aedManager;
    private AssistConfig lastAssistanceConfig;
    private AssistListenerWrapper listener;
    /**
     * Used to bring a successful login back to the main thread before a session starts.
     */
    private Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Bound to the looper of the HandlerThread started in the constructor, so the login call runs
     * off the main thread.
     */
    private Handler nonUIThreadHandler;
    /**
     * Set true only as the last step of startAssistanceSession and false only in stopAssist; it
     * rejects a second session.
     */
    private boolean isAssistanceActive = false;
    private Application application;
    private final AssistDocumentShareManagerImpl documentShareManager;
    private final LayoutAdjustPanWatcher layoutPanWatcher;

    // Indicate whether the application that the host app is running in is active or not
    private boolean isApplicationActive = true;

    // Specify when assist is in the process of stopping. The flag is set when
    // endSupport() is called and is unset when stopAssist() has completed.
    private boolean assistStopping = false;

    // Counts endSupport calls, so a login answered after endSupport starts no session.
    private int endSupportCount = 0;

    /**
     * Lifecycle callbacks are registered here, so currentActivity is only known for activities
     * created after this object exists.
     */
    public AssistCoreImpl(Application application) {
        internalListeners = new ArrayList<>();
        webViewListenerManager = WebViewInputElementsListenerManager.getInstance();
        this.application = application;

        this.documentShareManager = new AssistDocumentShareManagerImpl();
        this.layoutPanWatcher = new LayoutAdjustPanWatcher();

        application.registerActivityLifecycleCallbacks(new AssistActivityLifecycleCallbackHandler());
        this.windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);

        // The screen size is read once here and given to the overlay manager; later display
        // changes are not passed on.
        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getSize(screenSize);
        overlayManager = new AssistOverlayManager(application.getApplicationContext(), screenSize);

        HandlerThread ht = new HandlerThread("AssistApplicationThread");
        ht.start();
        nonUIThreadHandler = new Handler(ht.getLooper());
    }

   public boolean isApplicationStopping() {
        return assistStopping;
    }

    public void terminate() {
        overlayManager.dismissOverlays();
    }

    /**
     * Order matters: the cobrowse listener is told first, then overlays and annotations go, then
     * the screen-sharing service, the connection and document sharing are shut down before
     * aedManager is dropped, and only then are the flags reset.
     */
    public void stopAssist() {

        Log.i(TAG, "stopAssist() - ending the Assist support.");

        if(lastAssistanceConfig != null && lastAssistanceConfig.getCobrowseListener() != null) {
            lastAssistanceConfig.getCobrowseListener().onCobrowseInactive();
        }
        
        overlayManager.dismissOverlays();
        overlayManager.clearAnnotations();
        // aedManager is null when no screen sharing has started since the last stop, as in call
        // mode.
        if (aedManager != null) {
            // Determine if a service has started, and therefore if it needs to be stopped.
            AssistAEDScreenManager manager = aedManager.getAedScreenManager();
            if (manager != null) {
                manager.stopScreenSharingService();
            }

            // Close the connection if one is open.
            if(aedManager.hasConnection()) {
                aedManager.closeConnection();
            }

            documentShareManager.destroy();

            // Only set aedManager to null after all the connections have been shutdown.
            aedManager = null;
        }

        // This also removes the spotlight overlay listener; initOverlayManager adds it again on
        // the next startSupport or created activity.
        internalListeners.clear();

        WebViewInputElementsListenerManager.getInstance().clearWebViewListeners();

        // endAnnotationContext reads lastAssistanceConfig, and stopAssist never clears it, so once
        // set it stays available here.
        if (this.lastAssistanceConfig != null) {
            endAnnotationContext();
        }

        isAssistanceActive = false;
        assistStopping = false;
    }

    /**
     * The context is destroyed at once on the calling thread, but the ended callback is posted to
     * the main looper so the app's listener always runs on the UI thread. Without an annotation
     * listener the context is not destroyed at all.
     */
    private void endAnnotationContext() {
        AssistAnnotationOverlay annOverlay = overlayManager.getAnnotationsOverlay();

        final AssistAnnotationListener assistAnnotationListener = lastAssistanceConfig
                .getAnnotationListener();

        if (assistAnnotationListener != null) {
            final AnnotationContextImpl annotationContext = annOverlay.getAnnotationContext();
            if (annotationContext != null) {
                annotationContext.destroy();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(TAG, "annotationContext ended callback");
                        assistAnnotationListener.annotationContextEnded(annotationContext);
                    }
                });
            }
        }
    }


    public void addInternalListener(AssistInternalListener listener) {
        internalListeners.add(listener);
    }

    public void removeInternalListener(AssistInternalListener listener) {
        internalListeners.remove(listener);
    }

    /**
     * Serialises a two-entry map of fixed form fields into a JSON object string that is sent as
     * the login credentials.
     */
    private String getAssistLoginCredentials() {

        HashMap<String,String> formData = new HashMap<String, String>();
        formData.put("username", "user_not_used");
        formData.put("password", "password_not_used");

        return new JSONObject(formData).toString();
    }

    public AssistDocumentShareManagerImpl getDocumentShareManager() {
        return this.documentShareManager;
    }


    /**
     * Each call creates a new AED manager and points the document share manager at it before
     * connecting, so document sharing goes through this session. The config's correlation id is
     * the topic, and the listener is the field set by startSupport.
     */
    public void startScreenSharing(AssistConfig config, List<SharedWindowController> sharedWindowControllers) {
        aedManager = new AssistAEDManager(this, this, config, listener);

        documentShareManager.setAedManager(aedManager);
        String topicId = config.getCorrelationId();
        aedManager.connect(topicId, sharedWindowControllers);
    }

    /**
     * A null or empty agent name means screen sharing only; any non-empty name, for example "x",
     * selects call mode.
     */
    private boolean isCorrelationMode(AssistConfig config) {
        return config.getAgentName() == null || config.getAgentName().isEmpty();
    }

    private void startAssistanceSession(final AssistConfig config) {

        // Checked again because two startSupport calls that both need a login can pass the first
        // check before either login returns; the later one ends up here.
        if(isAssistanceActive) {
            listener.onSupportError(AssistErrorListener.AssistError.SESSION_IN_PROGRESS);
            return;
        }

        // currentActivity comes from the lifecycle callbacks, so an activity must have been
        // created after this object was built.
        View v = ScreenHelper.getContentView(currentActivity);

        if (v instanceof ViewGroup) {
            List<View> children = new ArrayList<>();
            ScreenHelper.getChildrenOfView((ViewGroup) v, children);

            for (View child : children) {
                if (child instanceof WebView) {
                    WebView webView = (WebView) child;
                    webViewListenerManager.addSupportedWebView(webView);
                }
            }
        }

        if(isCorrelationMode(config)) {
            startScreenSharing(config, new ArrayList<SharedWindowController>());
        } else {

            // A new CallComponent is made per session and registered for lifecycle callbacks;
            // endSupport ends the call and unregisters it.
            this.callComponent = new CallComponent(application.getApplicationContext(), this);
            application.registerActivityLifecycleCallbacks(callComponent);

            this.callComponent.startCall(config, overlayManager, listener);
        }

        overlayManager.showOverlays();

        if(overlayManager.getSpotlightOverlay() != null) {
            addInternalListener(overlayManager.getSpotlightOverlay());
        }

        // The config is stored and the session marked active only after setup succeeds; the early
        // return above leaves both unchanged.
        lastAssistanceConfig = config;
        isAssistanceActive = true;
    }

    public void startSupport(final AssistConfig config, AssistListener listener) {

        // A second start while a session is active is reported to its own listener and leaves the
        // running session, and its listener, untouched.
        if (isAssistanceActive) {
            new AssistListenerWrapper(config, listener).onSupportError(AssistErrorListener.AssistError.SESSION_IN_PROGRESS);
            return;
        }

        // Replaced before any asynchronous work, so a later login failure reports through this
        // listener.
        this.listener = new AssistListenerWrapper(config, listener);

        if(!AssistOverlayManager.isOverlayPermissionGranted(getApplicationContext())) {

            // Without overlay permission, call mode fails here and returns, but correlation mode
            // reports OVERLAY_CREATE_FAILURE and goes on.
            if(!isCorrelationMode(config)) {
                // Voice call functionality requires this permission - so failed
                this.listener.onSupportError(AssistErrorListener.AssistError.VOICE_AND_VIDEO_PERMISSION_ERROR);
                return;
            }
            // In cobrowse mode, report the overlay failure and carry on
            this.listener.onSupportError(AssistErrorListener.AssistError.OVERLAY_CREATE_FAILURE);
        }

        // Removed before initOverlayManager adds it back, so the same overlay is not listed twice.
        if(overlayManager.getSpotlightOverlay() != null) {
            removeInternalListener(overlayManager.getSpotlightOverlay());
        }

        overlayManager.resetInitialised();

        initOverlayManager();

        // Check session token exists
        // If not we need to connect to Assist Consumer
        if(config.getSessionToken() == null) {
            // Snapshot of endSupportCount. For example, if it is 2 here and endSupport runs before
            // the posted start, the count becomes 3 and 2 != 3, so no session starts.
            final int endings = endSupportCount;

            // login to assist consumer on non-UI thread
            nonUIThreadHandler.post(new Runnable(){
                @Override
                public void run() {

                    // Login to Assist Consumer and use the callback to signify error or not
                    AssistLoginManager.login(config, getAssistLoginCredentials(), new AssistLoginListener() {

                        @Override
                        public void onLoginSuccess(String sessionToken, String userId) {

                            // A config built from the caller's config gets the session token and
                            // the user id as correlation id; startScreenSharing later uses that id
                            // as its topic.
                            AssistConfigBuilder builder = new AssistConfigBuilder(getApplicationContext(),
                                    config);
                            // The cast requires build() to return an AssistConfigImpl, otherwise a
                            // ClassCastException is thrown on the login thread.
                            final AssistConfigImpl modifiedConfig = (AssistConfigImpl)builder.build();
                            modifiedConfig.setSessionToken(sessionToken);
                            modifiedConfig.setCorrelationId(userId);

                            // Callback on UI thread
                            uiThreadHandler.post(new Runnable(){
                                @Override
                                public void run() {
                                    if (endings == endSupportCount) {
                                        startAssistanceSession(modifiedConfig);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onLoginFailure(String reason) {
                            Log.e(TAG, "Failed to create consumer session ["+reason+"]");
                            AssistCoreImpl.this.listener.onSupportError(AssistErrorListener.AssistError.SESSION_CREATION_FAILURE);
                        }
                    });
                }
            });
        } else {
            // Start session directly - no need for login
            startAssistanceSession(config);
        }
    }

    /**
     * assistStopping stays true until stopAssist resets it at the end of the teardown below, and
     * the counter bump cancels any login still pending.
     */
    public void endSupport() {
        assistStopping = true;
        endSupportCount++;
        if(isAssistanceActive) {
            // isAssistanceActive being true means startAssistanceSession has set
            // lastAssistanceConfig, so it is not null here.
            if(!isCorrelationMode(lastAssistanceConfig)) {
                callComponent.endCall();
                application.unregisterActivityLifecycleCallbacks(callComponent);
            }
        }

        stopAssist();
        // lastAssistanceConfig survives stopAssist, so the logout uses the token of the most
        // recent session.
        if(lastAssistanceConfig != null) {
            // Log out of Assist Consumer
            AssistLoginManager.logout(lastAssistanceConfig.getAssistConsumerUrl(),
                    lastAssistanceConfig.getSessionToken());
        }

        // Reported even when no session was active, once startSupport has given a listener.
        if (listener != null) {
            listener.onSupportEnded(true);
        }
    }

    public Class getAssistServiceClass() {
        return AssistService.class;
    }

    public AssistOverlayManager getOverlayManager() {
        return overlayManager;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public Context getApplicationContext() {
        return application.getApplicationContext();
    }

    /**
     * Only logs; transport open needs no action here.
     */
    @Override
    public void onOpened() {
        Log.d(TAG, "AssistTransportObserverImpl::onTransportOpened called.");
    }

    /**
     * The message is logged and otherwise ignored.
     */
    @Override
    public void onAssistMessage(byte[] message) {
        Log.d(TAG, "AssistTransportObserverImpl::onAssistMessage called.");
    }


    /**
     * Tracks the application's activity lifecycle to keep the overlays, web view listeners
     * and internal listeners attached to the current activity.
     */
    private final class AssistActivityLifecycleCallbackHandler implements Application.ActivityLifecycleCallbacks {

        /**
         * Number of resumed activities not yet matched by a delayed pause. Moving from A to B: A
         * pauses, B resumes and raises it to 2 before A's delayed pause sees 2 and lowers it to 1,
         * so the app is never treated as left. Going to the background: the delayed pause sees 1,
         * hides overlays and lowers it to 0, so the next resume sees 0 and shows the overlays
         * again.
         */
        int numOfRunning = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

            // Must be set before initOverlayManager, which reads it.
            currentActivity = activity;

            Log.i(TAG, "onActivityCreated()");

            // The default agent cobrowse listener shows its dialog again on each newly created
            // activity.
            if (lastAssistanceConfig != null) {
                AssistAgentCobrowseListener listener = lastAssistanceConfig.getAgentCobrowseListener();
                if (listener instanceof AssistAgentCobrowseListenerDefaultImpl) {
                    ((AssistAgentCobrowseListenerDefaultImpl) listener).showDialog();
                }
            }

            // Runs for every created activity, whether or not a session is active.
            initOverlayManager();
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {

            Log.d(TAG, "onActivityResumed");

            currentActivity = activity;
            isApplicationActive = true;

            View v =  ScreenHelper.getContentView(currentActivity);
            // Web views from the previous activity are dropped before the new content view is
            // scanned.
            webViewListenerManager.clearWebViewsAndListeners();

            // Collect the child views and register the web views among them.
            if (v instanceof ViewGroup) {
                List<View> children = new ArrayList<>();
                ScreenHelper.getChildrenOfView((ViewGroup)v, children);

                for(View child: children) {
                    if (child instanceof WebView) {
                        WebView webView = (WebView) child;
                        webViewListenerManager.addSupportedWebView(webView);
                    }
                }
            }

            if(isAssistanceActive) {
                // Zero means the app was in the background, so the overlays come back and
                // listeners hear that the app returned.
                if (numOfRunning == 0) {
                    overlayManager.showOverlays();
                    for (AssistInternalListener internalListener : internalListeners) {
                        internalListener.onApplicationReturned();
                    }
                }
                // Annotations are cleared on every resume during a session, even between the app's
                // own activities.
                overlayManager.clearAnnotations();
            }

            // Fires on every resume, with or without a session.
            for (AssistInternalListener internalListener : internalListeners) {
                internalListener.onActivityChanged(currentActivity);
            }
            numOfRunning++;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            
            // Delayed so that the next activity's onActivityResumed is counted first.
            new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
		            // One means the paused activity was the only resumed one and no other activity
		            // has resumed during the delay, so the app has left the foreground.
		            if (numOfRunning == 1) {
		                overlayManager.hideOverlays();
		                isApplicationActive = false;
		                for(AssistInternalListener internalListener: internalListeners) {
		                    internalListener.onApplicationLeft();
		                }
		            }
		            numOfRunning--;
				}
			}, 100);
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(final Activity activity) {
        	// The cleanup is delayed like the pause handling, but the pan watcher below stops at
        	// once.
        	new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
		            if (isAssistanceActive) {
		                overlayManager.clearAnnotations();
		            }
		            
		            if(overlayManager.getSpotlightOverlay() != null) {
		                removeInternalListener(overlayManager.getSpotlightOverlay());
		            }
				}
			}, 100);
            
            // initOverlayManager sets the watcher up again for the next created activity or
            // startSupport.
            layoutPanWatcher.endWatch();
        }
    }
    
    public boolean isApplicationActive() {
        return isApplicationActive;
    }
    
    /**
     * Taken from the layout pan watcher set up for the current activity.
     */
    public int getKeyboardAdjustPanYOffset() {
        return layoutPanWatcher.getLayoutPannedYOffset();
    }

    /**
     * Called from startSupport and onActivityCreated; the overlays are initialised before the
     * spotlight overlay is read and added as a listener.
     */
    private void initOverlayManager() {
        overlayManager.init(getCurrentActivity());

        addInternalListener(overlayManager.getSpotlightOverlay());
        
        layoutPanWatcher.setupLayoutPannedWatcher(getCurrentActivity());
    }


    /**
     * This and the next three methods pass the request to the AED screen manager, and outside a
     * session they only log an error.
     */
    @Override
    public void allowCobrowseForAgent(Agent agent) {

        AssistAEDScreenManager manager = getAedScreenManager();
        if (manager != null) {
            manager.allowCobrowseForAgent(agent);
        } else {
            Log.e(TAG, "Unable to allow Agent for cobrowse - Not in session");
        }
    }

    @Override
    public void disallowCobrowseForAgent(Agent agent) {

        AssistAEDScreenManager manager = getAedScreenManager();
        if (manager != null) {
            manager.disallowCobrowseForAgent(agent);
        } else {
            Log.e(TAG, "Unable to disallow Agent for cobrowse - Not in session");
        }
    }

    @Override
    public void pauseCobrowse() {
    	AssistAEDScreenManager manager = getAedScreenManager();
        if (manager != null) {
        	manager.pauseCobrowse();
        } else {
            Log.e(TAG, "Unable to pause cobrowse - Not in session");
        }
    }

    @Override
    public void resumeCobrowse() {
    	AssistAEDScreenManager manager = getAedScreenManager();
        if (manager != null) {
        	manager.resumeCobrowse();
        } else {
            Log.e(TAG, "Unable to pause cobrowse - Not in session");
        }
    } 

    /**
     * Silently does nothing when no AED manager exists.
     */
    @Override
    public void sendConsumerEndSupport() {
        if (aedManager != null) {
            aedManager.sendConsumerEndSupportMessage();
        }
    }

    /**
     * Returns null when there is no AED manager or it has no screen manager, logging which one is
     * missing.
     */
    private AssistAEDScreenManager getAedScreenManager() {
        if (aedManager == null) {
            Log.e(TAG, "AED manager is null");
            return null;
        }
        AssistAEDScreenManager manager =  aedManager.getAedScreenManager();
        if (manager == null) {
            Log.e(TAG, "AED screen manager is null");
        }
        return manager;
    }
}
