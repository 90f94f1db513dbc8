/*
 * Draggable overlay that shows an error message with a close button, inflated from a layout
 * resource. init sets its coordinates from AssistOverlayTools.getCentreCoords, using a bitmap
 * snapshot of the content, before the base init runs, so getStaticImage inflates the view first.
 * The snapshot is drawn once with the close button hidden and cached for later calls.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.resources.ResourceHelper;

public class AssistErrorOverlay extends AssistDraggableOverlay {

    private Context context;
    private View contentView;
    private String errorMessage;
    private Bitmap staticImage;

    public AssistErrorOverlay(Context context, AssistSharedDocumentViewConstraints constraints, View parent, String errorMessage) {
        // (100, 100) is only the constructor's starting point; init sets centred coordinates
        // before the base init runs.
        super(context, constraints, parent, new Point(100, 100));
        this.context = context;
        this.errorMessage = errorMessage;
    }


    @Override
    public void init() {
        setCoordinates(AssistOverlayTools.getCentreCoords(context, getStaticImage()));

        super.init();
    }

    @Override
    public Bitmap getStaticImage() {
        if (staticImage == null) {
            View view = getOverlayContent();
            view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Hidden only while drawing, so the cached bitmap leaves out the close button while
            // the live view keeps it.
            getCloseButton(view).setVisibility(View.INVISIBLE);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(canvas);
            this.staticImage = bitmap;
            getCloseButton(view).setVisibility(View.VISIBLE);
        }

        return staticImage;
    }

    @Override
    public View getOverlayContent() {
        if (contentView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);

            View overlayView = inflater.inflate(ResourceHelper.getLayoutId(context, "assist_error_popup"), null);

            TextView errorTextView = (TextView) overlayView.findViewById(ResourceHelper.getId(context, "assist_error_text"));
            errorTextView.setText(this.errorMessage);

            View closeView = getCloseButton(overlayView);
            // The close button is wired once, when the content is first built; later calls return
            // the cached view.
            setButtonCloseListener(closeView);

            contentView = overlayView;
        }
        return contentView;
    }

    private View getCloseButton(View overlayView) {
        return overlayView.findViewById(ResourceHelper.getId(context, "assist_doc_close"));
    }
}
