/*
 * Passes support-ended and support-error events on to the app's AssistListener and to the error
 * listener held by the AssistConfig. A static map turns each newer error type into the older
 * AssistError plus a default message for the deprecated callback. Each error goes to the legacy
 * listener first, and only if its type is in the map, then always to the config's error listener
 * if one is set.
 */
package com.mivotor.assist.sdk.core;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistErrorListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wrapper for managing AssistListener and AssistErrorListener events
 */
public class AssistListenerWrapper {

    /**
     * DeprecatedError that used towards translating internal errors into deprecated
     * errors
     *
     */
    private static class DeprecatedError {
        /**
         * Older error category and default message for one newer error type; the message may be
         * null.
         */
        private final AssistError error;
        private final String message;

        DeprecatedError(final AssistError error, final String message) {
            this.error = error;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
        public AssistError getError() {
            return error;
        }
    }


    // region Fields
    private final AssistListener listener;
    /**
     * The error listener is looked up through this on every error, so one set on the config after
     * construction is still used; it must not be null.
     */
    private final AssistConfig config;

    /**
     * Mapping for translation a standard error into a deprecated error
     */
    private static final Map<AssistErrorListener.AssistError, DeprecatedError> depErrorMap = new ConcurrentHashMap<AssistErrorListener.AssistError, DeprecatedError>();

    // endregion Fields

    // region Constructor

    public AssistListenerWrapper(final AssistConfig assistConfig, final AssistListener assistListener) {
        listener = assistListener;
        config = assistConfig;
    }

    // endregion Constructor

    // region Static

    static {
        depErrorMap.put(AssistErrorListener.AssistError.SESSION_IN_PROGRESS, new DeprecatedError(AssistError.ERROR_STARTING_SUPPORT, "Assistance is already in progress"));
        // A null message here means the caller's message is passed on unchanged, and it may itself
        // be null.
        depErrorMap.put(AssistErrorListener.AssistError.CALL_FAILED, new DeprecatedError(AssistError.ERROR_DURING_SUPPORT, null));
        depErrorMap.put(AssistErrorListener.AssistError.CALL_DIAL_FAILED, new DeprecatedError(AssistError.ERROR_STARTING_SUPPORT, null));
        depErrorMap.put(AssistErrorListener.AssistError.CALL_ERROR, new DeprecatedError(AssistError.ERROR_STARTING_SUPPORT, null));
        depErrorMap.put(AssistErrorListener.AssistError.CALL_TIMEOUT, new DeprecatedError(AssistError.ERROR_STARTING_SUPPORT, null));
        depErrorMap.put(AssistErrorListener.AssistError.CALLEE_NOT_FOUND, new DeprecatedError(AssistError.ERROR_STARTING_SUPPORT, null));
        depErrorMap.put(AssistErrorListener.AssistError.CALL_CREATION_FAILED, new DeprecatedError(AssistError.ERROR_STARTING_SUPPORT, null));
        depErrorMap.put(AssistErrorListener.AssistError.CALL_SESSION_NOT_STARTED, new DeprecatedError(AssistError.ERROR_STARTING_SUPPORT, null));
        depErrorMap.put(AssistErrorListener.AssistError.CALL_ERROR, new DeprecatedError(AssistError.ERROR_STARTING_SUPPORT, null));
    }

    // endregion Static

    // region Public Methods

    public void onSupportEnded(boolean isLocalInitiator) {
        // The legacy listener is optional, so a null one just drops the event.
        if (listener != null) {
            listener.onSupportEnded(isLocalInitiator);
        }
    }

    /**
     * Passing a null message makes the mapped default apply, so SESSION_IN_PROGRESS reaches the
     * legacy listener as ERROR_STARTING_SUPPORT with "Assistance is already in progress".
     */
    public void onSupportError(AssistErrorListener.AssistError type) {
        onSupportError(type, null);
    }

    public void onSupportError(final AssistErrorListener.AssistError type, String message) {
        // Types not in the map give null, so they skip the legacy listener but still reach the
        // error listener below.
        final DeprecatedError dError = depErrorMap.get(type);

        if (dError != null && listener != null) {
            // A message from the caller takes the place of the mapped default.
            if (message == null) {
                message = dError.getMessage();
            }
            listener.onSupportError(dError.getError(), message);
        }

        final AssistErrorListener errorHandler = getErrorHandler();

        if (errorHandler != null) {
            // The event holds only the error type, taken from the final parameter.
            AssistErrorEvent errorEvent = new AssistErrorEvent() {
                @Override
                public AssistErrorListener.AssistError getError() {
                    return type;
                }
            };

            errorHandler.onSupportError(errorEvent);
        }
    }

    // endregion Public Methods

    // region Private Methods

    /**
     * Get the error handler, it may be null
     * @return the current error handler
     */
    private AssistErrorListener getErrorHandler() {
        return config.getErrorListener();
    }

    // endregion Private Methods
}
