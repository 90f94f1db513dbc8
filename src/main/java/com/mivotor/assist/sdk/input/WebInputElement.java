package com.mivotor.assist.sdk.input;

/**
 * An implementation of {@link InputElement} to support input elements inside a
 * web view.
 *
 * This extends InputElement with an additional {@link WebInputElement#updateDescriptor(String, boolean)}
 * method, which controls updating the local descriptor with a new value
 */
public interface WebInputElement extends InputElement {

    /**
     * Updates the description of the original (i.e. web-based) UI Element so
     * that the local copy can reflect any remote changes
     *
     * @param descriptor the description of the InputElement
     * @param userChange true to indicate that the change originated locally,
     *                   false to indicate that it originated remotely
     */
    void updateDescriptor(String descriptor, boolean userChange);
}
