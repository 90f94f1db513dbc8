/*
 * Checks the descriptor InputElementCreator.createFromView builds for each widget kind: its type,
 * index, label, value or checked state, radio group and spinner options. It also checks when no
 * element is made at all, and whether an element is clickable. Widgets are placed in rows so
 * labels can be found next to them. Descriptors are compared as key-sorted maps and lists, so the
 * JSON key order does not matter.
 */
package com.mivotor.assist.sdk.input.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivotor.assist.sdk.input.InputElement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The descriptor the agent gets (6001/6002) for each kind of the app's widgets.
 */
@RunWith(RobolectricTestRunner.class)
public class InputElementCreatorTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aTextFieldGivesItsValueAndTheLabelBesideIt() throws Exception {
        EditText text = new EditText(activity);
        text.setText("Ann");
        row(label("Name"), text);
        // The label comes from the TextView just before the field in its row.
        assertDescriptor("{\"type\":\"text\",\"index\":1,\"label\":\"Name\",\"value\":\"Ann\"}", 1, text);
        row(label("First"), text, label("Second"));
        // With labels on both sides the label is the empty string, so a neighbouring text is not
        // enough on its own.
        assertEquals("", InputElementCreator.createFromView(1, text).getDescriptor().getString("label"));
        text.setContentDescription("Full name");
        // A content description, when set, is used as the label whatever the row holds.
        assertEquals("Full name", InputElementCreator.createFromView(1, text).getDescriptor().getString("label"));
        assertTrue(InputElementCreator.createFromView(1, text).isClickable());
    }

    @Test
    public void checkBoxesAndRadioButtonsGiveTheirStateAndGroup() throws Exception {
        CheckBox check = new CheckBox(activity);
        check.setText("News");
        check.setChecked(true);
        assertDescriptor("{\"type\":\"checkbox\",\"index\":2,\"label\":\"News\",\"checked\":true}", 2, check);
        // A text field is clickable and a checkbox is not.
        assertFalse(InputElementCreator.createFromView(2, check).isClickable());

        RadioGroup sizes = new RadioGroup(activity);
        RadioButton small = new RadioButton(activity);
        RadioButton large = new RadioButton(activity);
        sizes.addView(small);
        sizes.addView(large);
        RadioGroup colours = new RadioGroup(activity);
        RadioButton red = new RadioButton(activity);
        colours.addView(red);
        // Buttons in the same RadioGroup share a radioGroup value. A button in another group gets
        // a different one.
        String group = InputElementCreator.createFromView(3, small).getDescriptor().getString("radioGroup");
        assertEquals(group, InputElementCreator.createFromView(4, large).getDescriptor().getString("radioGroup"));
        assertFalse(group.equals(InputElementCreator.createFromView(5, red).getDescriptor().getString("radioGroup")));
        assertEquals("radio", InputElementCreator.createFromView(3, small).getDescriptor().getString("type"));

        RadioButton loose = new RadioButton(activity);
        row(loose);
        // A radio button outside any RadioGroup gives no element at all.
        assertNull(InputElementCreator.createFromView(6, loose));
    }

    @Test
    public void aSpinnerGivesItsOptionsAndSelection() throws Exception {
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new String[] {"red", "green"}));
        spinner.setSelection(1);
        assertDescriptor("{\"type\":\"select\",\"index\":7,\"label\":\"\",\"value\":\"green\",\"options\":"
                + "[{\"label\":\"red\",\"value\":\"red\"},{\"label\":\"green\",\"value\":\"green\"}]}", 7, spinner);
        // A spinner with no adapter still gives an element, but its descriptor is null.
        assertNull(InputElementCreator.createFromView(8, new Spinner(activity)).getDescriptor());
    }

    @Test
    public void aSpinnerWithANullItemFirstGivesTheOthersAndTakesTheirValues() throws Exception {
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new String[] {null, "red"}));
        InputElement element = InputElementCreator.createFromView(10, spinner);
        // The null first item is left out of the options. With it selected by default, the
        // descriptor has no "value" key.
        assertDescriptor("{\"type\":\"select\",\"index\":10,\"label\":\"\",\"options\":"
                + "[{\"label\":\"red\",\"value\":\"red\"}]}", 10, spinner);
        // The remote value "red" selects adapter position 1, the position counted with the skipped
        // null item and not its place in the options list.
        element.valueChangedRemotely(new JSONObject("{\"index\":10,\"value\":\"red\"}"), new JSONObject());
        // Idles the main looper so that work the element posted there has run before the selection
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, spinner.getSelectedItemPosition());
    }

    @Test
    public void otherViewsAreNoInputs() {
        // Neither a plain button nor a plain TextView gives an element.
        assertNull(InputElementCreator.createFromView(9, new Button(activity)));
        assertNull(InputElementCreator.createFromView(9, label("Name")));
    }

    private TextView label(String text) {
        TextView label = new TextView(activity);
        label.setText(text);
        return label;
    }

    /**
     * Moves each view into a new row, detaching it first from the row it is in, since a view can
     * have only one parent.
     */
    private void row(View... views) {
        LinearLayout row = new LinearLayout(activity);
        for (View view : views) {
            if (view.getParent() != null) {
                ((LinearLayout) view.getParent()).removeView(view);
            }
            row.addView(view);
        }
    }

    private static void assertDescriptor(String expected, int id, View view) throws Exception {
        // Both sides are converted to sorted plain values, so assertEquals shows a readable
        // difference when they do not match.
        assertEquals(plain(new JSONObject(expected)), plain(InputElementCreator.createFromView(id, view).getDescriptor()));
    }

    /** A JSON value as sorted maps and lists, to compare whatever the key order. */
    private static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            // A TreeMap orders the keys, so two objects with equal content compare equal whatever
            // order their keys were written in.
            Map<String, Object> map = new TreeMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json;
    }
}
