/*
 * Supplies the application's AssistCore; Assist.startSupport casts the Application to this.
 */
package com.mivotor.assist.sdk.core;

public interface AssistApplication {
    public AssistCore getAssistCore();
}
