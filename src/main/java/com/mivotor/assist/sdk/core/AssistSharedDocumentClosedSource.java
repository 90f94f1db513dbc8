/*
 * Who ended a shared document: agent, consumer, or support ending.
 */
package com.mivotor.assist.sdk.core;

public enum AssistSharedDocumentClosedSource {

    AGENT, CONSUMER, END_SUPPORT
}
