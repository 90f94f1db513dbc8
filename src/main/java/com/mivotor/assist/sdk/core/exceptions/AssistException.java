/*
 * Checked base exception for the SDK. Its constructors are package-private, so only classes in
 * this package can construct or extend it.
 */
package com.mivotor.assist.sdk.core.exceptions;

/**
 * Generic exception for the Assist SDK.
 */
public class AssistException extends Exception {

    AssistException(final String message) {
        super(message);
    }

    AssistException() {
        super();
    }

    AssistException(final String message, final Throwable cause) {
        super(message, cause);
    }

    AssistException(final Throwable cause) {
        super(cause);
    }
}
