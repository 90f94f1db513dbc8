/*
 * Describes a native Spinner as a "select" element whose options are the toString values of its
 * adapter items, plus the current selection. Remote selections are applied by matching a value
 * against those same strings. getDescriptor returns null when the spinner has no adapter or when
 * no item could be read. The loggedError and adapterItemNotReadable flags are shared between
 * getDescriptor and its helpers, and they stop these problems from being logged again on later
 * calls for the same instance.
 */
package com.mivotor.assist.sdk.input.impl;

import android.util.Log;
import android.widget.Adapter;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of {@link AbstractInputView}
 * for native Spinners
 */
public class SpinnerInputView extends AbstractInputView {

    private static final String TAG = SpinnerInputView.class.getName();

    private Spinner spinner;
    /**
     * Once this is true, neither logError nor the per-item message in addAdapterItemsToDescriptor
     * writes to the log.
     */
    private volatile boolean loggedError = false;
    /**
     * Set when at least one adapter item is null. getDescriptor then sets loggedError, so per-item
     * messages come from a single pass only.
     */
    private volatile boolean adapterItemNotReadable = false;

    public SpinnerInputView(final Spinner spinner, final int id) {
        super(spinner, id);
        this.spinner = spinner;
    }

    @Override
    public String getType() {
        return "select";
    }

    @Override
    public JSONObject getDescriptor() {
        final JSONObject descriptor = super.getDescriptor();
        boolean adapterItemsAdded = false;
        try {
            final Adapter adapter = spinner.getAdapter();

            if (adapter == null) {
                // Needed to check for no adapter being present.
                logError("Not including Spinner for form editing - Could not retrieve adapter for Spinner");
                return null;
            }

            // This is false if the adapter is empty or every item is null. It also stays false
            // when a JSONException is thrown, and in each of these cases the spinner is withheld.
            adapterItemsAdded = addAdapterItemsToDescriptor(descriptor, adapter);

        } catch (final JSONException e) {
            e.printStackTrace();
        }

        if (!adapterItemsAdded) {

            logError("Not including Spinner for form editing - Could not retrieve items from Spinner Adapter - Items might be of a custom type");
            return null;

        } else if (adapterItemNotReadable) {
            // this is needed to not log the error until we check for whether
            // the adapter items can be added to the descriptor
            loggedError = true;
        }
        return descriptor;
    }

    private boolean addAdapterItemsToDescriptor(final JSONObject descriptor, final Adapter adapter) throws JSONException {
        final JSONArray options = new JSONArray();
        boolean itemRetrieved = false;
        // Example: items A, null, C give the options A and C, and position 1 is logged once and
        // marks adapterItemNotReadable.
        for (int i = 0; i < adapter.getCount(); i++) {
            final JSONObject option = new JSONObject();
            final Object item = adapter.getItem(i);

            if (item != null) {
                itemRetrieved = true;
                option.put("label", item.toString());
                option.put("value", item.toString());
                options.put(option);
                // Each readable item puts the same options array again, replacing the earlier
                // entry. The final descriptor therefore holds every readable item.
                descriptor.put("options", options);
                // With no selected item, the value key is left out of the descriptor.
                if (spinner.getSelectedItem() != null) {
                    descriptor.put("value", spinner.getSelectedItem().toString());
                }
            } else if (!loggedError) {
                Log.e(TAG, "Could not retrieve item from Spinner at position: " + i);
                adapterItemNotReadable = true;
            }
        }

        return itemRetrieved;
    }

    private void logError(final String error) {
        if (!loggedError) {
            Log.e(TAG, error);
        }
        // Set even when nothing new was logged, so only the first failure per instance reaches the
        // log.
        loggedError = true;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public void valueChangedRemotely(final JSONObject descriptor, final JSONObject rawData) {
        try {
            // getString throws if "value" is missing, and then the spinner is left unchanged.
            final String value = descriptor.getString("value");
            // The index is looked up before posting, so an unknown value is only logged and
            // nothing is queued for the main thread.
            final int index = getSpinnerIndexForStringValue(value);

            if (index >= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The index is found again on the main thread, so it reflects the adapter
                        // at the moment the selection is applied.
                        spinner.setSelection(getSpinnerIndexForStringValue(value));
                        if (getOnElementChangedListener() != null) {
                            getOnElementChangedListener().onInputElementValueChanged(SpinnerInputView.this, false);
                        }
                    }
                });
            } else {
                Log.w(TAG, "Cannot find spinner index for value: " + value);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-null items are compared through toString, matching the option values sent in the
     * descriptor. The first match wins, and -1 means no match.
     */
    private int getSpinnerIndexForStringValue(final String value) {
        final Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null && adapter.getItem(i).toString().equals(value)) {
                return i;
            }
        }
        return -1;
    }
}
