package com.mivotor.assist.sdk.config.impl;

/**
 * Used when a cobrowse session is pending authorisation.
 */
public interface AssistCobrowseAuthListener {

    /**
     * Called when a cobrowse session is requested by an agent and needs authorisation.
     */
    void onCobrowseRequested(AssistCobrowseAuthEvent cobrowseAuthEvent);
}
