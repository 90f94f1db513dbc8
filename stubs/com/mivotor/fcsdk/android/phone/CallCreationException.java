/* Stand-in for the calling SDK's CallCreationException: a plain local replacement, not the real library. */
package com.mivotor.fcsdk.android.phone;

/**
 * Thrown by {@link Phone#createCall(String, boolean, boolean, CallListener)} when the call cannot
 * be created.
 */
public class CallCreationException extends Exception {
    private static final long serialVersionUID = 1L;

    public CallCreationException(String message) {
        super(message);
    }
}
