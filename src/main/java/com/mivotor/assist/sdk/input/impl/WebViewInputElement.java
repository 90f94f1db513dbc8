/*
 * Represents an input element inside a web page, holding its state as a JSON descriptor parsed
 * from a string. The parent wrapper carries changes both ways. A remote change is forwarded to it
 * as this element's descriptor plus raw data tagged with the parent's current screen ID.
 * updateDescriptor replaces the stored descriptor when the page reports a change, then notifies
 * the listener. The screen position is fixed when the element is constructed.
 */
package com.mivotor.assist.sdk.input.impl;

import android.graphics.Point;
import android.util.Log;

import com.mivotor.assist.sdk.input.OnElementChangedListener;
import com.mivotor.assist.sdk.input.WebInputElement;
import com.mivotor.assist.sdk.web.InputtableWebViewWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of a {@link WebInputElement} which should be used for
 * UI Elements in a Web View or other HTML-based service.
 */
public class WebViewInputElement implements WebInputElement {

    private static final String TAG = WebViewInputElement.class.getSimpleName();

    private JSONObject descriptor;
    private final int x;
    private final int y;
    private InputtableWebViewWrapper parent;
    private OnElementChangedListener elementChangedListener;

    public WebViewInputElement(final InputtableWebViewWrapper parent,
                               final String descriptor,
                               final int x,
                               final int y) throws JSONException {

        // A malformed string throws JSONException here, so no instance is created without a parsed
        // descriptor.
        this.descriptor = new JSONObject(descriptor);
        this.parent = parent;
        this.x = x;
        this.y = y;
    }

    @Override
    public JSONObject getDescriptor() {
        // Returns the stored object itself, so changes a caller makes to it are included in later
        // updates sent to the parent.
        return descriptor;
    }

    @Override
    public int getId() {
        try {
            // The id is the descriptor's "index" field, or -1 if that field is missing or not an
            // integer.
            return descriptor.getInt("index");
        } catch (final JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void valueChangedRemotely(final JSONObject descriptor, final JSONObject rawData) {
        try {
            // When creating & transmitting the update object, we need to ensure we include
            // the current screen ID, read from the parent on every update.
            rawData.put("screenId", parent.getScreenId());
            // rawData is modified in place, gaining the screenId key, before it is serialized and
            // passed on.
            updateWebUI(rawData.toString());
        } catch (final JSONException e) {
            Log.e(TAG, "Error updating screenId in WebViewInputElement", e);
        }
    }

    @Override
    public boolean isClickable() {
        try {
            // All non-text elements have read-only access - filter these out.
            final String type = descriptor.getString("type");
            // Example: a descriptor with type "text" is clickable, while "checkbox" gives false,
            // and a missing type also gives false.
            return type.equals("text");
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public Point getLocationOnScreen() {
        return new Point(x, y);
    }

    @Override
    public void updateDescriptor(final String descriptor, final boolean userChange) {
        try {
            // If parsing fails, the old descriptor is kept and the listener is not notified.
            this.descriptor = new JSONObject(descriptor);
            if (elementChangedListener != null) {
                elementChangedListener.onInputElementValueChanged(this, userChange);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateWebUI(final String rawData) {

        final JSONObject updateObject = new JSONObject();
        final JSONArray descriptors = new JSONArray();
        // Wraps the stored descriptor, not the one passed to valueChangedRemotely, giving a
        // payload of the form {"descriptors":[...]}.
        descriptors.put(descriptor);

        try {
            updateObject.put("descriptors", descriptors);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        parent.update(updateObject.toString(), rawData);
    }

    @Override
    public void setOnElementChangedListener(final OnElementChangedListener listener) {
        this.elementChangedListener = listener;
    }
}
