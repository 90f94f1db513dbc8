/*
 * Pairs a closed shared document with what closed it.
 */
package com.mivotor.assist.sdk.core;

public interface AssistSharedDocumentClosedEvent {

    AssistSharedDocument getSharedDocument();
    
    AssistSharedDocumentClosedSource getSource();
}
