/*
 * Exposes an open document to the application. close closes the wrapped document as a local close,
 * and id, metadata and hashing all come from the shared item.
 */
package com.mivotor.assist.sdk.window.document.api;

import com.mivotor.assist.sdk.core.AssistSharedDocument;
import com.mivotor.assist.sdk.window.document.Document;
import com.mivotor.assist.sdk.window.document.handlers.SharedItem;

public class CloseableSharedDocument implements AssistSharedDocument {

    private final Document document;

    private final SharedItem item;

    public CloseableSharedDocument(final Document document, final SharedItem item) {
        this.document = document;
        this.item = item;
    }

    public void close() {
        document.closeDocument(true);
    }

    public int getId() {
        return item.getId();
    }

    @Override
    public String getMetadata() {
        return item.getMetadata();
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = false;

        // Equal only to another CloseableSharedDocument with the same item id, which matches
        // hashCode. A ClosedSharedDocument with that id is not equal.
        if (o != null && o instanceof CloseableSharedDocument) {
            CloseableSharedDocument other = (CloseableSharedDocument)o;
            equals = other.getId() == getId();
        }

        return equals;
    }

    @Override
    public int hashCode() {
        return item.getId();
    }
}
