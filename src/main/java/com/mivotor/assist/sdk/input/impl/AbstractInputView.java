package com.mivotor.assist.sdk.input.impl;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import com.mivotor.assist.sdk.input.InputElement;
import com.mivotor.assist.sdk.input.OnElementChangedListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An abstract implementation of an {@link InputElement}
 * which provides basic logic and behaviour for retrieving information about
 * an Input Element from native Android widgets.
 */
public abstract class AbstractInputView implements InputElement {

    private View view;
    private int id;
    private Handler uiHandler;
    private OnElementChangedListener elementChangedListener;

    public AbstractInputView(final View view, final int id) {
        // Bound to the main looper, so runOnUiThread posts widget updates to the UI thread
        // whichever thread delivers the remote change.
        uiHandler = new Handler(Looper.getMainLooper());
        this.view = view;
        this.id = id;
    }

    abstract String getType();

    @Override
    public JSONObject getDescriptor() {
        try {
            // Keys shared by all native inputs: type from the subclass, index from the id given at
            // creation, and label from getLabel.
            final JSONObject viewDescription = new JSONObject();
            viewDescription.put("type", getType());
            viewDescription.put("index", id);
            viewDescription.put("label", getLabel());
            return viewDescription;
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Point getLocationOnScreen() {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    protected void runOnUiThread(final Runnable r) {
        uiHandler.post(r);
    }

    /**
     * Label lookup order: content description, then a single non-editable TextView sibling,
     * otherwise an empty string. With two or more such siblings the label is ambiguous, so none is
     * chosen.
     */
    protected String getLabel() {

        // 1. If there is a content description, return that.
        if (view.getContentDescription() != null) {
            return view.getContentDescription().toString();
        }

        // 2. If the view's parent is a ViewGroup with exactly one other child that is a
        // TextView but not an EditText, return that TextView's text
        final ViewParent parent = view.getParent();

        if (parent instanceof ViewGroup) {

            final ViewGroup parentViewGroup = (ViewGroup) parent;

            // Look through the siblings of this view
            TextView textView = null;
            for (int i = 0; i < parentViewGroup.getChildCount(); i++) {
                final View childView = parentViewGroup.getChildAt(i);

                // EditText extends TextView, so it is excluded explicitly; the view itself is also
                // skipped.
                if (childView != view && childView instanceof TextView && !(childView instanceof EditText)) {
                    if (textView != null) {
                        // If we find a textview already, we can't resolve the label, so stop early.
                        textView = null;
                        break;
                    } else {
                        textView = (TextView) childView;
                    }
                }
            }
            if (textView != null) {
                return textView.getText().toString();
            }
        }

        return "";
    }

    @Override
    public void setOnElementChangedListener(final OnElementChangedListener listener) {
        this.elementChangedListener = listener;
    }

    protected OnElementChangedListener getOnElementChangedListener() {
        return elementChangedListener;
    }
}
