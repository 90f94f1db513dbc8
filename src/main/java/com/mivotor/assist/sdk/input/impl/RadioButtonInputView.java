package com.mivotor.assist.sdk.input.impl;

import android.widget.RadioButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of {@link AbstractInputView} which will be used to
 * provide logic and behaviour for {@link RadioButton} elements.
 */
public class RadioButtonInputView extends CompoundButtonInputView {

    private int groupId;

    public RadioButtonInputView(final RadioButton radioButton, final int id, final int groupId) {
        super(radioButton, id);
        this.groupId = groupId;
    }

    @Override
    public String getType() {
        return "radio";
    }

    @Override
    public JSONObject getDescriptor() {
        final JSONObject descriptor = super.getDescriptor();
        try {
            // The group number is prefixed, e.g. groupId 3 gives "radio3", so buttons in one
            // RadioGroup share a key.
            descriptor.put("radioGroup", "radio" + groupId);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return descriptor;
    }
}
