package com.mivotor.assist.sdk.config.impl;

/**
 * Interface for you to implement how you want your user to authorise a sent document.
 * This interface and its methods must be implemented by the app developer integrating with Assist.
 */
public interface AssistSharedDocumentAuth {
    /**
     * Called when a shared document has been sent to the user.
     * @param event {@link AssistSharedDocumentAuthEvent}
     */
    void handleSharedDocumentAuth(AssistSharedDocumentAuthEvent event);
}
