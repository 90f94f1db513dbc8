package com.mivotor.assist.sdk.core;

import com.mivotor.assist.sdk.config.impl.AssistErrorListener;

/**
 * Interface object that has extendable data about an error/failure related
 * to support.
 */
public interface AssistErrorEvent {

    /**
     * Enumerates the errors which can occur while running an assist
     * session
     */
    public AssistErrorListener.AssistError getError();

}
