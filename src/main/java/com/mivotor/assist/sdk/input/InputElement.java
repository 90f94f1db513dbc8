package com.mivotor.assist.sdk.input;

import android.graphics.Point;

import org.json.JSONObject;

/**
 * An abstraction layer to support user input.
 *
 * Exposes a method for retrieving a description of
 * the UI element, which can then be sent to any remote
 * session. Also allows that element to be updated externally
 */
public interface InputElement {

    /**
     * @return A JSON object describing the UI element
     */
    JSONObject getDescriptor();

    /**
     * @return The unique ID of this Input Element
     */
    int getId();

    /**
     * @return true if the Input Element can be edited (e.g. via a click)
     */
    boolean isClickable();

    /**
     * @return The X and Y locations on the screen of the Input Element
     */
    Point getLocationOnScreen();

    /**
     * Updates the value of the underlying component remotely and notifies
     * the registered {@link OnElementChangedListener}, if set.
     *
     * @param descriptor the description to be used to apply to the underlying component
     * @param rawData the raw data provided remotely
     */
    void valueChangedRemotely(JSONObject descriptor, JSONObject rawData);

    /**
     * Sets an element change listener which will be notified of changes to the value of
     * the inner component.
     *
     * @param listener The listener to register
     */
    void setOnElementChangedListener(OnElementChangedListener listener);
}
