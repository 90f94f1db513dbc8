package com.mivotor.assist.sdk.config.impl;

import com.mivotor.assist.sdk.core.AssistErrorEvent;

/**
 * Listen for Assist errors
 */
public interface AssistErrorListener {

    /**
     * Constants group by stage: call setup and progress, session, overlay creation, then voice and
     * video permissions.
     */
    public static enum AssistError {
        CALL_ERROR,
        CALL_SESSION_NOT_STARTED,
        CALL_DIAL_FAILED,
        CALL_CREATION_FAILED,
        CALL_TIMEOUT,
        CALL_FAILED,
        CALLEE_NOT_FOUND,
        SESSION_IN_PROGRESS,
        SESSION_CREATION_FAILURE,
        OVERLAY_CREATE_FAILURE,
        VOICE_AND_VIDEO_PERMISSION_ERROR
    }

    /**
     * Called when an error occurs.
     *
     * @param event The Error event including a description and error type.
     */
    void onSupportError(AssistErrorEvent event);
}
