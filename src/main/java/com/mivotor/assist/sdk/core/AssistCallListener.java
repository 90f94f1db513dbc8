/*
 * Callbacks for a call's lifecycle: established, failed with an error type and message, or ended.
 */
package com.mivotor.assist.sdk.core;

import com.mivotor.assist.sdk.config.impl.AssistErrorListener;

public interface AssistCallListener {

    public void onCallEstablished();
    public void onCallError(AssistErrorListener.AssistError errorType, String errorMsg);
    public void onCallEnded();
}
