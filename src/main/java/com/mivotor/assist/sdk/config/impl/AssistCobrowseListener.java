package com.mivotor.assist.sdk.config.impl;

/**
 * Responds to the cobrowse session lifecycle events
 */
public interface AssistCobrowseListener {
    /**
     * Fired when a cobrowse session is started and an agent is now able to
     * cobrowse.  If this was triggered by the customer then it's the responsibility
     * of the customer application to cause the screen currently shown in the application
     * to be sent to the agent.
     */
    void onCobrowseActive();
    
    /**
     * Fired when a cobrowse session is terminated and an agent can no longer cobrowse with
     * the call.
     */
    void onCobrowseInactive();

}
