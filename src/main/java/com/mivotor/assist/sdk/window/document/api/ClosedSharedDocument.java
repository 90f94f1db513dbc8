/*
 * Stands for a document that has already closed, as handed to closed listeners. It reports the
 * item's id and metadata, and close always throws IllegalStateException.
 */
package com.mivotor.assist.sdk.window.document.api;

import com.mivotor.assist.sdk.core.AssistSharedDocument;
import com.mivotor.assist.sdk.window.document.handlers.SharedItem;

public class ClosedSharedDocument implements AssistSharedDocument {

    private final SharedItem item;

    public ClosedSharedDocument(final SharedItem item) {
        this.item = item;
    }

    public void close() {
        throw new IllegalStateException("Can't call close an a document that has already been closed");
    }

    public int getId() {
        return item.getId();
    }

    @Override
    public String getMetadata() {
        return item.getMetadata();
    }
}
