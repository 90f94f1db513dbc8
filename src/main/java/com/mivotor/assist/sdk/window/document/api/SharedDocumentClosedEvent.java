/*
 * Pairs the closed document with the source of the close and passes both to an application's
 * onDocumentClosed. BaseHandler chooses the source as consumer, agent or end of support.
 */
package com.mivotor.assist.sdk.window.document.api;

import com.mivotor.assist.sdk.core.AssistSharedDocument;
import com.mivotor.assist.sdk.core.AssistSharedDocumentClosedEvent;
import com.mivotor.assist.sdk.core.AssistSharedDocumentClosedSource;

public class SharedDocumentClosedEvent implements AssistSharedDocumentClosedEvent {

    private final AssistSharedDocument sharedDocument;

    private final AssistSharedDocumentClosedSource source;

    public SharedDocumentClosedEvent(final AssistSharedDocument sharedDocument,
        final AssistSharedDocumentClosedSource source) {
        this.sharedDocument = sharedDocument;
        this.source = source;
    }

    public AssistSharedDocument getSharedDocument() {
        return sharedDocument;
    }

    public AssistSharedDocumentClosedSource getSource() {
        return source;
    }

}
