package com.mivotor.assist.sdk.window.impl;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.mivotor.assist.sdk.core.AnnotationDrawableView;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.screen.OnScreenUpdateListener;
import com.mivotor.assist.sdk.screen.impl.ChunkChangeAnalyser;
import com.mivotor.assist.sdk.window.SharedWindow;

/**
 * Sends an image down the wire in chunks, only resending the chunks that have changed,
 * and notifies a listener when a changed chunk intersects an annotation on the given AssistAnnotationOverlay.
 */
public class ChunkedImageSender {

    private static final String TAG = ChunkedImageSender.class.getSimpleName();

    private SharedWindow sharedWindow;
    /**
     * Cached chunks indexed [x / chunkWidth][y / chunkHeight]; null means nothing is cached, so
     * every chunk on the next pass is sent.
     */
    private Bitmap[][] previousChunks;
    private int chunkWidth, chunkHeight;
    private volatile int scaleFactor;
    /**
     * Holds the last width sent to sharedWindow, already multiplied by scaleFactor; -1 means no
     * size has been sent yet.
     */
    private int screenWidthSizeSent = -1;
    /**
     * The last height sent, likewise already multiplied by scaleFactor.
     */
    private int screenHeightSizeSent = -1;
    private AssistAnnotationOverlay annotationOverlay;
    private OnScreenUpdateListener onScreenUpdateListener;

    public ChunkedImageSender(SharedWindow sharedWindow,
                              int chunkWidth,
                              int chunkHeight,
                              int scaleFactor,
                              AssistAnnotationOverlay annotationOverlay){

        this.sharedWindow = sharedWindow;
        this.chunkWidth = chunkWidth;
        this.chunkHeight = chunkHeight;
        this.scaleFactor = scaleFactor;
        this.annotationOverlay = annotationOverlay;
    }

    public void setOnScreenUpdateListener(OnScreenUpdateListener listener){
        this.onScreenUpdateListener = listener;
    }

    /**
     * Sends an image down the wire
     * If the image width or height has changed then it resets state for caching the image by chunks
     * Sizes and offsets sent are multiplied by the scale factor
     * @param image to send
     * @param forceResend will bypass the cache and will always resend if set to true
     * @return true if at least one chunk was sent
     */
    public boolean sendImage(Bitmap image, boolean forceResend) {

        try {

            // if the screen size has changed, we need to reset the image chunks
            if (screenWidthSizeSent == -1 || screenWidthSizeSent != (image.getWidth() * scaleFactor)
                    || screenHeightSizeSent != (image.getHeight() * scaleFactor)) {
                sharedWindow.setSize(image.getWidth() * scaleFactor, image.getHeight() * scaleFactor);
                screenWidthSizeSent = image.getWidth() * scaleFactor;
                screenHeightSizeSent = image.getHeight() * scaleFactor;
                // Dropping the cache makes every chunk count as changed on this pass.
                previousChunks = null;
            }
            else if(forceResend){
                // if we have not changed the screen size and we have resend set to true - reset the image chunks
                // so they will be sent
                previousChunks = null;
            }

            return sendChunksDownWire(image);

        } catch (Throwable t) {
            Log.e(TAG, "An error occured when sending screen image", t);
        }
        return false;
    }

    private boolean sendChunksDownWire(Bitmap scaledBitmap) {
        int scaledImageWidth = scaledBitmap.getWidth();
        int scaledImageHeight = scaledBitmap.getHeight();

        boolean sentAChunk = false;
        boolean clearAnnotations = false;

        for (int x = 0; x < scaledImageWidth; x += chunkWidth) {
            for (int y = 0; y < scaledImageHeight; y += chunkHeight) {

                Bitmap thisSquare = getChunkBitmap(scaledBitmap, x, y, scaledImageWidth, scaledImageHeight);
                if (thisSquare == null) continue;

                boolean send = true;
                Bitmap lastSquare = null;

                if (previousChunks == null) {
                    // One extra slot per axis gives a partial edge chunk an index, e.g. width 250
                    // with chunkWidth 100 gives 3 columns for x = 0, 100, 200.
                    previousChunks = new Bitmap[(scaledImageWidth / chunkWidth) + 1][(scaledImageHeight / chunkHeight) + 1];
                } else {

                    // On a fresh cache lastSquare stays null and is passed as null to the change
                    // analyser below.
                    lastSquare = previousChunks[x / chunkWidth][y / chunkHeight];

                    if (lastSquare != null && lastSquare.sameAs(thisSquare)) {
                        send = false;
                    }
                }

                // Stored even when unchanged, so the next pass compares against the latest chunk.
                previousChunks[x / chunkWidth][y / chunkHeight] = thisSquare;

                if (send) {

                    sentAChunk = true;

                    // Offsets and sizes go out in scaled units, e.g. x = 200 with scaleFactor 2 is
                    // sent as 400.
                    int scaledChunkStartX = x * scaleFactor;
                    int scaledChunkStartY = y * scaleFactor;
                    int scaledChunkWidth = thisSquare.getWidth() * scaleFactor;
                    int scaledChunkHeight = thisSquare.getHeight() * scaleFactor;

                    sharedWindow.sendImageData(thisSquare,
                            scaledChunkStartX,
                            scaledChunkStartY,
                            scaledChunkWidth,
                            scaledChunkHeight,
                            WindowImageType.JPEG);

                    RectF box = new RectF(scaledChunkStartX,
                            scaledChunkStartY,
                            scaledChunkStartX + scaledChunkWidth,
                            scaledChunkStartY + scaledChunkHeight);

                    // We clear annotations down if:
                    // - We have not decided to clear the annotations already.
                    // - The chunk we are about to send intersects with an existing annotation.
                    // - The chunk has changed significantly from the chunk we are about to replace.
                    if (!clearAnnotations && isIntersectedByAnnotation(box) && ChunkChangeAnalyser.chunkHasChangedSignificantly(thisSquare, lastSquare)) {
                        clearAnnotations = true;
                    }
                }
            }
        }

        // The listener is notified at most once per pass, after all chunks have been sent.
        if(onScreenUpdateListener != null && clearAnnotations){
            // notify observer the screen has been updated
            onScreenUpdateListener.onScreenUpdate();
        }
        return sentAChunk;
    }

    /**
     * Returns null when createBitmap rejects the rectangle; the caller skips that chunk.
     */
    private Bitmap getChunkBitmap(Bitmap scaledBitmap, int x, int y, int scaledImageWidth, int scaledImageHeight) {
        int thisChunkWidth = chunkWidth;
        int thisChunkHeight = chunkHeight;
        // The following code handles the edge cases on the image chunking - we do not want
        // to overlap the edges of the screen
        thisChunkWidth = getScaledChunkDimension(scaledImageWidth, x, thisChunkWidth);
        thisChunkHeight = getScaledChunkDimension(scaledImageHeight, y, thisChunkHeight);

        Bitmap thisSquare = null;
        try{
            thisSquare = Bitmap.createBitmap(scaledBitmap, x, y, thisChunkWidth, thisChunkHeight);
        } catch (IllegalArgumentException iae){
            Log.w(TAG, "jdoe - Tmp patch for aspect ratio calc - will fix this ASAP! " +  iae.getMessage(), iae);
            thisSquare = null;
        }
        return thisSquare;
    }

    /**
     * Clamps a chunk to the pixels left before the edge, e.g. image width 250, x 200, chunk 100
     * gives 50.
     */
    private int getScaledChunkDimension(int scaledImageWidth, int x, int thisChunkWidth) {
        if (x + thisChunkWidth > scaledImageWidth) {
            thisChunkWidth = scaledImageWidth - x;
        }
        return thisChunkWidth;
    }

    /*
     * Check whether the given image chunk intersects any annotation.
     */
    private boolean isIntersectedByAnnotation(RectF area) {
        AnnotationDrawableView annotationView = annotationOverlay.getAnnotationView();
        return annotationView.containsAnnotation(area);
    }
}
