/*
 * Base for overlays that always pass isTouchable true to AssistOverlayImpl, so the popup accepts
 * touches and the caller's parent view anchors it. They supply no static image and ignore mouse
 * events. View-change listeners go to the draw callback view that each subclass provides.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.overlay.AssistInteractiveOverlay;
import com.mivotor.assist.sdk.overlay.view.AssistDrawCallbackView;
import com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener;

/**
 * Base class for touchable overlays that are backed by a draw callback view.
 */
public abstract class AssistInteractiveOverlayImpl extends AssistOverlayImpl implements AssistInteractiveOverlay {

    public AssistInteractiveOverlayImpl(Context context, View parent) {
        super(context, parent, true);
    }

    public AssistInteractiveOverlayImpl(Context context, View parent, int width, int height, int gravity) {
        super(context, parent, true, width, height, null, gravity);
    }

    @Override
    public Bitmap getStaticImage() {
        // Interactive overlays provide no static image
        return null;
    }

    /**
     * Subclasses must return a non-null view, because setOnViewChangedListener calls into it
     * directly.
     */
    protected abstract AssistDrawCallbackView getDrawCallbackView();

    @Override
    public void onMouseEvent(MouseEvent mouseEvent) {
        // Intentionally empty
    }

    @Override
    public void setOnViewChangedListener(AssistOnViewChangedListener listener) {
        AssistDrawCallbackView view = getDrawCallbackView();
        // The listener is held by the draw callback view, not by this overlay, so it follows that
        // view.
        view.setOnViewChangedListener(listener);
    }
}
