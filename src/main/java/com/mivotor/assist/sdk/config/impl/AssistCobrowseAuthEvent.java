package com.mivotor.assist.sdk.config.impl;

/**
 * Allows the actioning of cobrowse authorisation actions.
 */
public interface AssistCobrowseAuthEvent {

    /**
     * Allows the customer to accept a cobrowse request.
     */
    void acceptCobrowse();

    /**
     * Allows the customer to reject a cobrowse request.
     */
    void rejectCobrowse();
}
