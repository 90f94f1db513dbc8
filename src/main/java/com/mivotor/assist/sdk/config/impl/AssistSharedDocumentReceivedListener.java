package com.mivotor.assist.sdk.config.impl;

import com.mivotor.assist.sdk.core.AssistBaseSharedDocumentListener;
import com.mivotor.assist.sdk.core.AssistSharedDocument;

/**
 * Listener to be implemented by the AssistConfig onSharedDocumentReceived method
 * This interface and its methods must be implemented by the app developer integrating with Assist.
 */
public interface AssistSharedDocumentReceivedListener extends AssistBaseSharedDocumentListener {
    /**
     * Called when a shared document has been received.
     * @param sharedDocument {@link AssistSharedDocument}
     */
    void onDocumentReceived(AssistSharedDocument sharedDocument);
}
