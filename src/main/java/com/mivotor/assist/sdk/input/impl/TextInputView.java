/*
 * Describes a TextView as a "text" element whose value is its current text. Remote text is applied
 * on the main thread, and then the listener is told the change was remote, not made by the user.
 */
package com.mivotor.assist.sdk.input.impl;

import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of {@link AbstractInputView} which will be used to provide
 * logic and behaviour for text-intensive elements, like single line text input
 * elements.
 */
public class TextInputView extends AbstractInputView {

    private TextView textView;

    public TextInputView(final TextView textView, final int id) {
        super(textView, id);
        this.textView = textView;
    }

    @Override
    public String getType() {
        return "text";
    }

    @Override
    public JSONObject getDescriptor() {
        final JSONObject descriptor = super.getDescriptor();
        try {
            // When the text is null, the value key is omitted and the descriptor carries only
            // type, index and label.
            if (textView.getText() != null) {
                descriptor.put("value", textView.getText().toString());
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return descriptor;
    }

    @Override
    public void valueChangedRemotely(final JSONObject descriptor, final JSONObject rawData) {
        try {
            // The value is read before posting, so a missing "value" key is caught here and no
            // update is queued.
            final String value = descriptor.getString("value");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textView.setText(value);
                    if (getOnElementChangedListener() != null) {
                        getOnElementChangedListener().onInputElementValueChanged(TextInputView.this, false);
                    }
                }
            });
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isClickable() {
        // Text inputs report as clickable, unlike the compound button and spinner views, which
        // return false.
        return true;
    }
}
