package com.mivotor.assist.sdk.input.impl;

import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivotor.assist.sdk.input.InputElement;
import com.mivotor.assist.sdk.web.InputtableWebViewWrapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/**
 * Helper class for creating relevant {@link InputElement} instances
 */
public class InputElementCreator {

    private static final String TAG = InputElementCreator.class.getName();

    /**
     * Gives each RadioGroup a stable number so buttons in one group share a radioGroup key.
     * Numbering starts at 1.
     */
    private static Map<RadioGroup, Integer> radioGroupIdMap;
    private static AtomicInteger nextRadioGroupId;

    static {
        radioGroupIdMap = new HashMap<>();
        nextRadioGroupId = new AtomicInteger(1);
    }

    /**
     * Creates an InputElement from a supplied description
     *
     * @param parent the parent of the input element
     * @param descriptor JSON descriptor of the UI element
     * @return an InputElement
     * @throws JSONException if there is an issue parsing the descriptor
     */
    public static InputElement createFromWebDescriptor(final InputtableWebViewWrapper parent, final String descriptor) throws JSONException {
        // Web elements take their position as 0,0. The descriptor string must parse as JSON, or
        // JSONException propagates.
        return new WebViewInputElement(parent, descriptor, 0, 0);
    }

    /**
     * Forgets group identities, so a group seen again gets a new number; the counter is not reset,
     * so numbers already issued are not reused.
     */
    public static void clearRadioMap() {
        radioGroupIdMap.clear();
    }

    /**
     * Returns null for unsupported views and for radio buttons outside a RadioGroup, so callers
     * must handle null.
     */
    public static InputElement createFromView(final int id, final View view) {

        // Text inputs
        if (view instanceof EditText) {
            return new TextInputView((TextView) view, id);
        }

        // Check Boxes
        if (view instanceof CheckBox) {
            return new CheckBoxInputView((CheckBox) view, id);
        }

        // Select
        if (view instanceof Spinner) {
            return new SpinnerInputView((Spinner) view, id);
        }

        // Radio buttons
        if (view instanceof RadioButton) {
            final ViewParent parent = view.getParent();

            // If the parent is a RadioGroup, associate this with an ID. If not,
            // log a warning (we can't deal with this combination)
            if (parent instanceof RadioGroup) {
                int groupId;

                // Example: the first button of group A gets 1, a button from group B gets 2, and
                // later buttons of A reuse 1.
                if (radioGroupIdMap.containsKey(parent)) {
                    // The group is already recognised. Get ID
                    groupId = radioGroupIdMap.get(parent);
                } else {
                    // Unseen radio group. assign an ID
                    groupId = nextRadioGroupId.getAndIncrement();
                    radioGroupIdMap.put((RadioGroup) parent, groupId);
                }

                return new RadioButtonInputView((RadioButton) view, id, groupId);
            }

            Log.w(TAG, "Radio button parent is not a radioGroup...skipping");
        }

        return null;
    }
}
