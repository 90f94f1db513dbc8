package com.mivotor.assist.sdk.core;

import android.app.Application;
import android.util.Log;
import android.view.View;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.sdk.core.exceptions.AssistNotInCobrowseException;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.resources.ResourceHelper;

/**
 * This is the entry point into the Assist SDK. It provides the application with the Start of the
 * support session, and ability to end the the support session.
 */

public final class Assist {

    private static final String TAG = Assist.class.getSimpleName();

    /**
     * Key to store the assist tag id
     */
    public static int PRIVATE_VIEW_TAG = -34629;
    public static String PERMISSIONS_RES_ID_KEY = "PERMISSIONS";
    private static AssistCore core;

    private Assist() {
        // Prevent instantiation of this class
    }

    /**
     * Starts a support session.
     * Note: The configuration used will be the application default configuration.
     *
     * @param application The application's instance
     * @param listener    Can be implemented by the application to receive notification of session
     *                    events.
     */
    public static void startSupport(Application application, AssistListener listener) {
        // The application must implement AssistApplication, otherwise this cast throws
        // ClassCastException. Each call replaces the core kept here.
        core = ((AssistApplication) application).getAssistCore();
        AssistConfigBuilder builder = new AssistConfigBuilder(application);
        builder.setLookInPreferencesAndMetaData(true);
        core.startSupport(builder.build(), listener);
    }

    /**
     * Starts the support session using the passed in configuration.
     *
     * @param config      The Assist configuration.
     * @param application The application's instance
     * @param listener    Can be implemented by the application to receive notification of session
     *                    events.
     */
    public static void startSupport(AssistConfig config, Application application, AssistListener listener) {
        core = ((AssistApplication) application).getAssistCore();
        core.startSupport(config, listener);
    }

    /**
     * Ends the current support session.
     */
    public static void endSupport() {
        if (core != null) {
            // The end notice is sent before the local session is torn down.
            core.sendConsumerEndSupport();
            core.endSupport();
            // Once the core is cleared, the other static calls log or do nothing, and
            // getDocumentShareManager throws.
            core = null;
        }
    }

    /**
     * Retrieves the document share manager to send and receive documents to/from the
     * agent. Will raise an AssistNotInCobrowseException if Assist is not running in cobrowse
     * mode.
     */
    public static AssistDocumentShareManager getDocumentShareManager() throws AssistNotInCobrowseException {
        // Any call made before startSupport or after endSupport lands here.
        if (core == null) {
            throw new AssistNotInCobrowseException("Not in cobrowse");
        }
        return core.getDocumentShareManager();
    }

    /**
     * Sets the permission for a specific view.
     *
     * @param permission The permission marker to set
     * @param view       The view to set the permission on
     */
    public static void setPermissionForView(String permission, View view) {
        // View.setTag(int, Object) accepts only keys that are application resource ids, so the
        // key is looked up instead of using a fixed number. The view's context finds it, so views
        // can be marked before support starts.
        int key = ResourceHelper.getId(view.getContext(), PERMISSIONS_RES_ID_KEY);
        // A non-positive id is treated as not found, and no tag is set.
        if (key > 0) {
            view.setTag(key, permission);
        } else {
            Log.e(TAG, "Unable to set permission for view - PERMISSIONS resource ID not found");
        }
    }

    /**
     * Allows a specific agent into the cobrowse session
     *
     * @param agent The agent to allow into cobrowse
     */
    public static void allowCobrowseForAgent(Agent agent) {
        if (isCoreAvailable()) {
            core.allowCobrowseForAgent(agent);

        }
    }

    /**
     * Disallows a specific agent from joining the cobrowse session
     *
     * @param agent The agent to disallow
     */
    public static void disallowCobrowseForAgent(Agent agent) {
        if (isCoreAvailable()) {
            core.disallowCobrowseForAgent(agent);
        }
    }

    /**
     * Pauses the cobrowse session
     */
    public static void pauseCobrowse() {
        if (isCoreAvailable()) {
            core.pauseCobrowse();
        }

    }

    /**
     * Resumes a paused cobrowse session
     */
    public static void resumeCobrowse() {
        if (isCoreAvailable()) {
            core.resumeCobrowse();
        }
    }

    /**
     * Shared guard for the actions below: with no session they only log an error.
     */
    private static boolean isCoreAvailable() {
        if (core != null) {
            return true;
        } else {
            Log.e(TAG, "Unable to carry out action - Not in a session");
            return false;
        }
    }
}
