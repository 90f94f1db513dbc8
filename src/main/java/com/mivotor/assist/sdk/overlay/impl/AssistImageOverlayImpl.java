package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.overlay.AssistImageOverlay;
import com.mivotor.assist.sdk.resources.ResourceHelper;

/**
 * Shows a shared image in a popup that can be dragged, resized and closed. The image data is kept
 * as raw bytes, and getStaticImage is not supported.
 */
public class AssistImageOverlayImpl extends AssistDraggableResizeableOverlay
        implements AssistImageOverlay{
    private static String TAG = AssistImageOverlayImpl.class.getSimpleName();

    private Context context;
    private byte[] imageBytes;
    private ImageView imageView;
    private View contentView;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Constructor for the Image Overlay. This overlay contains the image that is being
     * shared with the agent. The overlay can be moved around the screen using touch events,
     * and closed by the close button.
     * @param context application context
     * @param parent parent is only used to get the windowToken to attach the PopupWindow to.
     * It can be any view within the hierarchy, and is allowed to be null if the overlay
     * is set to be non-touchable (view-only).
     */
    public AssistImageOverlayImpl(Context context,
                                  AssistSharedDocumentViewConstraints constraints,
                                  View parent, Bitmap image, byte[] imageBytes) {
        // The start position centres the bitmap on the display. Java runs super before any field
        // here is assigned, so the superclass must not call getOverlayContent during construction.
        super(context, constraints, parent, AssistOverlayTools.getCentreCoords(context, image));
        this.context = context;
        this.imageBytes = imageBytes;

        // Built once here, so getOverlayContent always returns the same view. This also assigns
        // imageView, which getViewToResize returns, so resizing depends on this call having run.
        contentView =  generateContentView(image);
    }

    @Override
    public void setImage(final Bitmap image) {
        // Posted to the main looper because the ImageView may only be changed on the UI thread.
        handler.post(new Runnable() {
            public void run() {
                // imageView is null once the overlay has been closed.
                if (imageView != null) {
                    imageView.setImageBitmap(image);
                }
            }
        });
    }

    @Override
    public void orientationChanged() {
        Log.i(TAG, "AssistImageOverlay orientationChanged");

        int[] scaledWidthHeight = new int[2];
        // If the current size is larger than the screen allows after rotation, the overlay shrinks
        // to fit. Otherwise it is only placed again at its stored location.
        if (AssistOverlayTools.overlayShouldBeScaledDown(getWidth(), getHeight(),
                context, scaledWidthHeight)) {
            resize(scaledWidthHeight[0], scaledWidthHeight[1], true);
        } else {
            super.orientationChanged();
        }
    }

    @Override
    protected View getViewToResize() {
        return imageView;
    }

    @Override
    public byte[] getImageBytes() { return imageBytes; }

    @Override
    public Bitmap getStaticImage() {
        throw new UnsupportedOperationException("Use getImageBytes() to get the Image data");    }

    @Override
    public View getOverlayContent() {
        return contentView;
    }

    @Override
    public void close(boolean isLocal) {
        super.close(isLocal);
        Log.i(TAG, "Closing AssistImageOverlay");
        // Released after super.close so the byte array and view can be reclaimed. After this,
        // getImageBytes returns null.
        imageBytes = null;
        imageView = null;
    }

    private View generateContentView(Bitmap image) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View overlayView = inflater.inflate(ResourceHelper.getLayoutId(context, "assist_closeable_popup"), null);
        final ViewGroup contentContainer = (ViewGroup) overlayView.findViewById(ResourceHelper.getId(context, "assist_popup_content"));

        imageView = new ImageView(context);
        // FIT_XY stretches the bitmap to whatever size resize sets, so the shown aspect ratio
        // follows the overlay's size.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(image);
        contentContainer.addView(imageView);

        View closeView = overlayView.findViewById(ResourceHelper.getId(context, "assist_doc_close"));
        setButtonCloseListener(closeView);

        return overlayView;

    }
}
