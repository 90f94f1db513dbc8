package com.mivotor.assist.sdk.core;

/**
 * Base listener for shared document events.
 * This interface and its methods must be implemented by the app developer integrating with Assist.
 */
public interface AssistBaseSharedDocumentListener {

    /**
     * Called when a shared document has been closed remotely or due to an error.
     * @param event {@link AssistSharedDocumentClosedEvent}
     */
    void onDocumentClosed(AssistSharedDocumentClosedEvent event);

    /**
     * Called when an error has occurred with a shared document.
     * @param document {@link AssistSharedDocument}
     */
    void onError(AssistSharedDocument document);
}
