/*
 * Transparent overlay that fills its parent; its content is a LinearLayout wrapping a single
 * AnnotationDrawableView, and getOverlayContent builds it on first use. The annotation context,
 * its app listener and the clear listener all sit behind one lock. clearAllAnnotations posts the
 * clear to the main looper and then notifies the listener on that thread, while
 * clearAnnotationForTopic calls the view directly on the caller's thread. No static image is
 * offered, unlike the error overlay.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mivotor.assist.sdk.config.impl.AssistAnnotationListener;
import com.mivotor.assist.sdk.core.AnnotationContextImpl;
import com.mivotor.assist.sdk.core.AnnotationDrawableView;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlayListener;

public class AssistAnnotationOverlayImpl extends AssistOverlayImpl implements AssistAnnotationOverlay {

    private static final String TAG = AssistAnnotationOverlayImpl.class.getSimpleName();
    /**
     * Guards annotationContext, appAnnotationListener and listener;
     * callbackAnnotationClearedToListener holds it while it calls out to the listener.
     */
    private final Object lock = new Object();
    private Context context;
    // The ViewGroup that is a member of the view hierarchy to be measured, laid out and drawn.
    private ViewGroup contentView;

    private AnnotationContextImpl annotationContext;

    private AnnotationDrawableView annotationView;

    private AssistAnnotationOverlayListener listener;
    /**
     * Bound to the main looper, so posted work such as clearing drawings runs on the UI thread
     * whatever thread the caller is on.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * The {@link AssistAnnotationListener} supplied together with the annotation context.
     */
    private AssistAnnotationListener appAnnotationListener;

    public AssistAnnotationOverlayImpl(Context context, View parent) {
        // Requests MATCH_PARENT in both dimensions with no start coordinates, unlike the draggable
        // overlays, which wrap their content.
        super(context, parent, false, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, null, Gravity.NO_GRAVITY);
        this.context = context;
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public AnnotationDrawableView getAnnotationView() {
        return annotationView;
    }

    @Override
    public Bitmap getStaticImage() {
        // Always null here, so callers get no snapshot from this overlay.
        return null;
    }

    @Override
    public View getOverlayContent() {
        // Built once, on first call. annotationView stays null until then, so clearAllAnnotations
        // and clearAnnotationForTopic do nothing before the content exists.
        if (contentView == null) {
            contentView = new LinearLayout(context);
            contentView.setBackgroundColor(Color.TRANSPARENT);
            contentView.setFocusable(false);
            annotationView = new AnnotationDrawableView(context);
            contentView.addView(annotationView);
        }
        return contentView;
    }

    @Override
    public boolean isClearAnnotationOnScreenChangeEnabled() {
        synchronized (lock) {
            if (annotationContext != null) {
                return annotationContext.isClearAnnotationOnScreenChangeEnabled();
            }
            // With no context set, clearing on screen change defaults to enabled.
            return true;
        }
    }

    @Override
    public void setAnnotationContext(final AnnotationContextImpl annotationContext,
                                     final AssistAnnotationListener appAnnotationListener) {
        synchronized (lock) {
            // Both fields are replaced together under the lock; passing a null context makes
            // isClearAnnotationOnScreenChangeEnabled fall back to true.
            this.annotationContext = annotationContext;
            this.appAnnotationListener=appAnnotationListener;
        }
    }

    @Override
    public AnnotationContextImpl getAnnotationContext() {
        synchronized (lock) {
            return annotationContext;
        }
    }

    @Override
    public void setAnnotationListener(final AssistAnnotationOverlayListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    /**
     * Runs on the calling thread, unlike clearAllAnnotations, and does nothing if the content view
     * has not been built yet.
     */
    public void clearAnnotationForTopic(int topicID) {
        if (annotationView != null) {
            annotationView.clearDrawingForTopic(topicID);
        }
    }

    public void clearAllAnnotations() {
        if (annotationView != null) {
            // The null check happens on the caller's thread; the clear and the callback then both
            // run later on the main thread, in that order, so the listener hears of the clear only
            // after the drawings are gone.
            uiHandler.post(new Runnable() {
                               @Override
                               public void run() {
                                   annotationView.clearAllDrawings();
                                   callbackAnnotationClearedToListener();
                               }
                           }
            );
        }

    }

    /**
     * Reads listener under the lock so that a concurrent setAnnotationListener cannot swap it
     * mid-call; a null listener is skipped.
     */
    private void callbackAnnotationClearedToListener() {
        synchronized (lock) {

            if (listener != null) {
                listener.onAnnotationsCleared();
            }

        }
    }
}
