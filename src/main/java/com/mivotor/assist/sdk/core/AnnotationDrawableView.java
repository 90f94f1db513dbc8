package com.mivotor.assist.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.mivotor.assist.sdk.config.impl.AssistAnnotationListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A view that is overlaid above everything else in order to allow annotations from Assist to be drawn on the
 * screen.
 * Holds a buffer that contains all the drawn annotations and dynamically adds and removes annotations by redrawing
 * this on the views canvas.
 */
public final class AnnotationDrawableView extends View {
    /**
     * Keeps every annotation in a per-topic map and also paints it into one offscreen bitmap.
     * onDraw only copies that bitmap, so removing any stroke needs a full clear and redraw.
     */
    private static final String TAG = AnnotationDrawableView.class.getSimpleName();
    private final WindowManager windowManager;

    private final Object lock = new Object();
    /**
     * Keyed by topic id, so a whole topic can be removed in one step. The per-topic ArrayLists are
     * changed only while holding lock.
     */
    private ConcurrentHashMap<Integer, List<Annotation>> annotations = new ConcurrentHashMap<>();

    /**
     * Paint used to draw the annotation paths.
     */
    private Paint drawPaint;

    private Paint canvasPaint;

    /**
     * Used to draw the annotations.
     */
    private Canvas drawCanvas;

    /**
     * Contains the buffer of annotations to avoid re-drawing every annotation each time this is cleared.
     */
    private Bitmap canvasBitmap;

    private AssistAnnotationListener assistAnnotationListener;

    /**
     * Default constructor.
     *
     * @param context - Context of the application.
     */
    public AnnotationDrawableView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        setupDrawing();
    }

    public void setAssistAnnotationListener(AssistAnnotationListener annotationListener) {
        this.assistAnnotationListener = annotationListener;
    }

    /**
     * Set up the canvas for drawing.
     */
    private void setupDrawing() {
        setAnnotationPaint();
        canvasPaint = new Paint(Paint.DITHER_FLAG);
    }

    /**
     * Creates the paint for annotation drawing, styling etc.
     */
    private void setAnnotationPaint() {
        drawPaint = new Paint();
        drawPaint.setAntiAlias(true);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * When asked to draw we will draw the buffer onto the view @ 0,0 and render it.
     *
     * @param canvas - Given Canvas to draw to
     */
    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
    }

    /**
     * Create a new bitmap and replace the current buffer when this view changes size.
     *
     * @param width  - Given width.
     * @param height - Given height.
     * @param oldW   - Given old width.
     * @param oldH   - Given old height.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        super.onSizeChanged(width, height, oldW, oldH);

        // Each resize starts a new blank buffer at the new size, and the stored strokes are
        // painted into it again.
        canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(canvasBitmap);
        drawAllAnnotations();
    }

    /**
     * Draws a new annotation to the overlay and adds it to the map encapsulating all of the annotations on
     * the screen.
     *
     * @param newAnnotation     - Annotation to draw and store.
     * @param annotationSource  - source of the annotation
     * @param annotationTopicID - Topic id associated with annotation Id.
     */
    public void drawNewAnnotation(Annotation newAnnotation, String annotationSource, int annotationTopicID) {

        // Order: store first, so a later topic clear or redraw sees the stroke. Then paint into
        // the buffer, then notify the listener on the main looper, then invalidate so onDraw
        // copies the buffer to the screen.
        addPathToAnnotationMap(newAnnotation, annotationTopicID);
        drawAnnotationOnCanvas(newAnnotation);
        postNewAnnotationCallBackToLooper(newAnnotation, annotationSource);

        invalidate();
    }

    /**
     * Draws a new annotation onto the canvas using the given path and paint.
     *
     * @param annotation - Annotation to draw to the canvas.
     */
    private void drawAnnotationOnCanvas(Annotation annotation) {
        setAnnotationPaint(annotation);
        drawCanvas.drawPath(annotation.getPath(), drawPaint);
    }

    /**
     * Stores a new annotation in a hashmap for easy access when clearing topics or all annotations.
     *
     * @param newAnnotation     - Annotation to store.
     * @param annotationTopicID - Topic id associated with this annotation.
     */
    private void addPathToAnnotationMap(Annotation newAnnotation, int annotationTopicID) {
        // Two strokes for the same topic id append to one list. The first stroke for an id creates
        // the list.
        synchronized (lock) {
            if (this.annotations.containsKey(annotationTopicID)) {
                List<Annotation> existingPaths = this.annotations.get(annotationTopicID);
                existingPaths.add(newAnnotation);
            } else {
                List<Annotation> pathList = new ArrayList<>();
                pathList.add(newAnnotation);
                this.annotations.put(annotationTopicID, pathList);
            }
        }
    }

    /**
     * Sets the paint to the annotation paint and given annotation attributes.
     *
     * @param annotation - Annotation to set on paint.
     */
    private void setAnnotationPaint(Annotation annotation) {
        // setColor also sets alpha from the colour's top byte, so setAlpha must come after it. For
        // example, colour 0xFFFF0000 with opacity 128 draws at alpha 128.
        drawPaint.setColor(annotation.getStrokeColour());
        drawPaint.setAlpha(annotation.getStrokeOpacity());
        drawPaint.setStrokeWidth(annotation.getStrokeWidth());
    }

    /**
     * When a topic annotation is sent the topic contains these so we can remove all from this topic
     *
     * @param topicId - Topic Id
     */
    public void clearDrawingForTopic(int topicId) {
        Log.i(TAG, "clearing drawing for topic:" + topicId);
        synchronized (lock) {
            // The bitmap cannot drop a single topic's strokes, so the whole buffer is wiped and
            // the remaining topics are repainted.
            annotations.remove(topicId);
        }
        clearCanvas();
        drawAllAnnotations();
        invalidate();
    }

    /**
     * Removes all stored annotations and clears the canvas.
     */
    public void clearAllDrawings() {
        Log.i(TAG, "clearing all drawings");
        annotations.clear();
        clearCanvas();
        invalidate();
    }

    /**
     * When an annotation is cleared or sent we will clear the canvas, this will cause the on draw method to wipe
     * the screen.
     */
    private void clearCanvas() {
        if (drawCanvas != null) {
            // CLEAR mode resets every pixel to transparent. Drawing TRANSPARENT in the default
            // mode would leave the existing strokes visible.
            drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Unlike new-annotation callbacks, this one runs on the caller's thread. It also fires
            // only when a buffer exists, meaning after the first size change.
            fireAnnotationClearedCallback();
        }
    }

    /**
     * Draws all the stored annotations.
     */
    private void drawAllAnnotations() {
        // The ConcurrentHashMap iterator tolerates topics added or removed while it runs; the
        // per-topic lists are read under lock, as they are changed under it.
        synchronized (lock) {
            Iterator<Map.Entry<Integer, List<Annotation>>> annotationPathIt = annotations.entrySet().iterator();
            while (annotationPathIt.hasNext()) {
                Map.Entry<Integer, List<Annotation>> annotationPathEntry = annotationPathIt.next();
                List<Annotation> annotations = annotationPathEntry.getValue();
                Iterator<Annotation> iterator = annotations.iterator();
                while (iterator.hasNext()) {
                    Annotation annotation = iterator.next();
                    drawAnnotationOnCanvas(annotation);
                }
            }
        }
    }

    private void postNewAnnotationCallBackToLooper(final Annotation annotation, final String annotationSource) {
        if (assistAnnotationListener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    assistAnnotationListener.newAnnotation(annotation, annotationSource);
                }
            });
        }
    }

    private void fireAnnotationClearedCallback() {
        if (assistAnnotationListener != null) {
            assistAnnotationListener.annotationsCleared();
        }
    }

    public boolean containsAnnotation(RectF boundingBox) {
        synchronized (lock) {
            boolean containsAnnotation = false;
            Iterator<Map.Entry<Integer, List<Annotation>>> annotationPathIt = annotations.entrySet().iterator();
            while (annotationPathIt.hasNext()) {
                Map.Entry<Integer, List<Annotation>> annotationPathEntry = annotationPathIt.next();
                List<Annotation> annotations = annotationPathEntry.getValue();
                Iterator<Annotation> iterator = annotations.iterator();
                while (iterator.hasNext()) {
                    Annotation annotation = iterator.next();
                    RectF pathBoundingBox = new RectF();
                    // With exact set to true, the bounds are computed from the full curve rather
                    // than only its control points.
                    annotation.getPath().computeBounds(pathBoundingBox, true);

                    // RectF.intersects only tests, leaving the caller's boundingBox as it is.
                    if (RectF.intersects(boundingBox, pathBoundingBox)) {
                        containsAnnotation = true;
                        break;
                    }
                }
            }
            return containsAnnotation;
        }
    }

    /**
     * Returns the stored annotations.
     *
     * @return Map of topic ids to the Annotations that were received.
     */
    public Map<Integer, List<Annotation>> getAnnotations() {
        // Returns the live map, not a copy. Changes made through it affect what is redrawn.
        return annotations;
    }

}
