package com.mivotor.assist.sdk.input.impl;

import android.widget.CheckBox;

/**
 * An implementation of {@link AbstractInputView} which will be used to provide
 * logic and behaviour for {@link CheckBox} elements.
 */
public class CheckBoxInputView extends CompoundButtonInputView {

    public CheckBoxInputView(final CheckBox checkbox, final int id) {
        super(checkbox, id);
    }

    @Override
    public String getType() {
        // Type key sent in the descriptor; the checked state and label come from
        // CompoundButtonInputView.
        return "checkbox";
    }
}
