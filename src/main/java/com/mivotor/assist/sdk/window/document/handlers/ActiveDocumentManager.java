/*
 * Holds at most one active document behind a lock.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import com.mivotor.assist.sdk.window.document.Document;

public class ActiveDocumentManager {

    private final Object lock = new Object();

    private Document document;

    public Document getActiveDocument() {
        synchronized(lock) {
            return document;
        }
    }

    public void setActiveDocument(final Document document) {
        synchronized(lock) {
            this.document = document;
        }
    }

    /**
     * closeDocument runs while the lock is held, so a concurrent setActiveDocument waits for it.
     * The reference is kept after closing, and null means there is nothing to close.
     */
    public void closeActiveDocument(final boolean local){
        synchronized (lock) {
            if (document != null) {
                document.closeDocument(local);
            }
        }
    }
}
