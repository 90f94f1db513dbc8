package com.mivotor.assist.sdk.core;

/**
 * This defines the different error classes which can occur within
 * the SDK
 * 
 */
public enum AssistError {
    /**
     * These values are the targets of the deprecated error mapping in AssistListenerWrapper.
     */
    ERROR_STARTING_SUPPORT, /* when trying to start a support session or couldn't establish a call */
    ERROR_DURING_SUPPORT,  /* if the call drops during assistance */
}
