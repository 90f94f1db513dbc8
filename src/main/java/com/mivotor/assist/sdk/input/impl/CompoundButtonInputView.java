/*
 * Shares check-state handling for check boxes and radio buttons. The descriptor adds a "checked"
 * flag to the base type, index and label fields. Remote updates set that flag on the main thread
 * and then tell the listener the change was remote. The label prefers the button's own text.
 */
package com.mivotor.assist.sdk.input.impl;

import android.widget.CompoundButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class for compound inputs elements like check boxes and radio buttons.
 */
public abstract class CompoundButtonInputView extends AbstractInputView {

    private CompoundButton compoundButton;

    public CompoundButtonInputView(final CompoundButton compoundButton, final int id) {
        super(compoundButton, id);
        this.compoundButton = compoundButton;
    }

    @Override
    public void valueChangedRemotely(final JSONObject descriptor, final JSONObject rawData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getBoolean throws if "checked" is missing or not a boolean, which leaves the
                    // button unchanged and the listener unnotified.
                    compoundButton.setChecked(descriptor.getBoolean("checked"));
                    if (getOnElementChangedListener() != null) {
                        getOnElementChangedListener().onInputElementValueChanged(CompoundButtonInputView.this, false);
                    }

                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public JSONObject getDescriptor() {
        final JSONObject descriptor = super.getDescriptor();
        try {
            descriptor.put("checked", compoundButton.isChecked());
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return descriptor;
    }

    @Override
    protected String getLabel() {
        // Null or empty button text falls back to the base lookup: the content description, then a
        // single sibling TextView, then an empty string.
        if (compoundButton.getText() != null && compoundButton.getText().length() > 0) {
            return compoundButton.getText().toString();
        } else {
            return super.getLabel();
        }
    }

    @Override
    public boolean isClickable() {
        // Always false, unlike the text input view, so callers that check isClickable treat these
        // buttons as not editable by a click.
        return false;
    }
}
