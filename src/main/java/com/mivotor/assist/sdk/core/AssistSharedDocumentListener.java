/*
 * Adds an opened callback to the base shared-document listener.
 */
package com.mivotor.assist.sdk.core;

public interface AssistSharedDocumentListener extends AssistBaseSharedDocumentListener {

    void onOpened(AssistSharedDocument assistSharedDocument);
}
