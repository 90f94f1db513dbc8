package com.mivotor.assist.sdk.input;

/**
 * Listener for changes to the value of an {@link InputElement}.
 */
public interface OnElementChangedListener {

    /**
     * Notifies the listener that the value of an input element has been changed.
     * This could either be updated remotely (i.e. by the agent), or locally (by
     * the user).
     *
     * @param inputElement the updated input element.
     * @param changeOriginatedLocally true if the change originated locally,
     *                                false if it was sent remotely
     */
    void onInputElementValueChanged(InputElement inputElement, boolean changeOriginatedLocally);
}
