package com.mivotor.assist.sdk.screen.impl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;

import com.mivotor.assist.sdk.aed.impl.AssistAEDScreenManager;
import com.mivotor.assist.sdk.core.AnnotationDrawableView;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.Constants;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.screen.OnScreenSizeChangedListener;
import com.mivotor.assist.sdk.screen.OnScreenUpdateListener;
import com.mivotor.assist.sdk.window.ScreenShareWindow;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * A {@link Handler} that listens for events and screen shares as and when they
 * occur.
 *
 */
public final class ScreenReplicationEventHandler extends Handler {
    private static final String TAG = ScreenReplicationEventHandler.class.getSimpleName();

    private final ScreenShareWindow window;
    /**
     * A single worker runs the send tasks one after another, so previousChunks and the sizes sent
     * to the agent are only used by one thread at a time.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(1);
    private final AssistAEDScreenManager screenManager;
    /**
     * -1 means no size has been reported yet, so the first frame always reports its size.
     */
    private int screenWidthSizeSentToAgent = -1;
    private int screenHeightSizeSentToAgent = -1;
    private Bitmap[][] previousChunks;
    private OnScreenSizeChangedListener onScreenSizeChangedListener;
    private OnScreenUpdateListener onScreenUpdateListener;
    private AssistCore core;
    private AssistAnnotationOverlay annotationOverlay;

    /**
     * Chunk sizes are in scaled-bitmap pixels. With the scale factor of 2, each chunk covers 80 by
     * 80 pixels of the screenshot.
     */
    private static final int SCREEN_CHUNK_WIDTH = 40;
    private static final int SCREEN_CHUNK_HEIGHT = 40;

    // Used to ensure that only one screen capture occurs at once.
    private final Semaphore screenReplicationLock = new Semaphore(1, true);

    /**
     * Constructor.
     *
     * @param assistCore       The core this class provides support for.
     * @param screenManager    Screen manager associated with AED.
     * @param annotationOverlay The overlay to which annotations will be drawn when received.
     */
    public ScreenReplicationEventHandler(
            final AssistCore assistCore,
            final AssistAEDScreenManager screenManager,
            final AssistAnnotationOverlay annotationOverlay) {
        this.core = assistCore;
        this.screenManager = screenManager;
        this.window = screenManager.getScreenShareWindow();
        this.annotationOverlay = annotationOverlay;
    }

    /**
     * Sets a listener that will be notified when the screen size has changed.
     *
     * @param onScreenSizeChangedListener The listener to set
     */
    public void setOnScreenSizeChangedListener(final OnScreenSizeChangedListener onScreenSizeChangedListener) {
        this.onScreenSizeChangedListener = onScreenSizeChangedListener;
    }

    /**
     * Sets a listener that will be notified when the screen is updated.
     *
     * @param onScreenUpdateListener The listener to set
     */
    public void setOnScreenUpdateListener(final OnScreenUpdateListener onScreenUpdateListener) {
        this.onScreenUpdateListener = onScreenUpdateListener;
    }

    /**
     * Forces the caller to acquire the screen replication lock before continuing.
     *
     * @throws InterruptedException
     *             this method is interruptable.
     */
    public void acquireScreenReplicationLock() throws InterruptedException {
        // Blocks until the single permit is free. Each acquire must be matched by exactly one
        // release, or handleMessage skips every later capture.
        screenReplicationLock.acquire();
    }

    /**
     * Must match exactly the time when lock is acquired.
     *
     */
    public void releaseScreenReplicationLock() {
        // A release without a matching acquire raises the permit count above one, and two captures
        // can then overlap.
        screenReplicationLock.release();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void handleMessage(final Message msg) {
        final int messageType = msg.what;
        final Activity currentActivity = core.getCurrentActivity();
        // Checked before the lock is taken, so a paused session never holds the permit.
        if (screenManager.isScreenSharingPaused()) {
            // We're not meant to be sharing the screen at the moment
            // so don't capture the screen.
            Log.d(TAG, "Not taking screen shot - Cobrowse paused");
            return;
        }
        try {
            // Ensure that only one screen capture runs at a time; skip this
            // one if the previous capture is still being processed.
            if (screenReplicationLock.tryAcquire() == false) {
                Log.d(TAG, "Skipping screenshot - cannot acquire lock");
                return;
            }

            final Bitmap screenshot = new ScreenShotCapturer(currentActivity, window).takeScreenshot(currentActivity);

            // Check for null to catch on screen shot issues.
            if (screenshot == null) {
                // Release lock for next screenshot.
                releaseScreenReplicationLock();
                return;
            }

            // From here the executor task owns the permit and releases it in its finally block, so
            // this method must not release it on this path.
            sendScreenShotOffUIThread(messageType, screenshot);
        } catch (Throwable throwable) {
            // Any failure before the task is queued, including a rejected execute, leaves the
            // permit with this method, so it is released here.
            Log.e(TAG, "Unable to capture and send screenshot", throwable);
            // Release lock for next screenshot.
            releaseScreenReplicationLock();
        }
    }

    /**
     * Send screen shot on non UI thread.
     *
     * @param messageType The type of message.
     * @param screenshot  The screen shot to be sent.
     */
    private void sendScreenShotOffUIThread(final int messageType, final Bitmap screenshot) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // If we want to reset the image
                    if (messageType == Constants.FORCE_SEND_SCREENSHOT_EVENT) {
                        // With no stored chunks, the next sendChunksDownWire treats every chunk as
                        // new and sends the whole screen.
                        previousChunks = null;
                        window.setSize(screenshot.getWidth(), screenshot.getHeight());
                    }

                    // Need to report a change of window size as well
                    if (screenWidthSizeSentToAgent == -1 || screenWidthSizeSentToAgent != screenshot.getWidth()
                            || screenHeightSizeSentToAgent != screenshot.getHeight()) {
                        window.setSize(screenshot.getWidth(), screenshot.getHeight());
                        screenWidthSizeSentToAgent = screenshot.getWidth();
                        screenHeightSizeSentToAgent = screenshot.getHeight();
                        if (onScreenSizeChangedListener != null) {
                            onScreenSizeChangedListener.onScreenSizeChanged(screenshot.getWidth(), screenshot.getHeight());
                        }
                        // A new size changes the chunk grid, so the stored chunks are dropped and
                        // the full screen is sent again.
                        previousChunks = null;
                    }

                    final Display display = core.getWindowManager().getDefaultDisplay();
                    final Point size = new Point();
                    display.getSize(size);

                    // Hard coded scale factor to reduce jpeg transmit resolution.
                    final float DEFAULT_SCREEN_RESOLUTION_SCALE_FACTOR = 2;
                    final float screenWidth = screenshot.getWidth();
                    final float screenHeight = screenshot.getHeight();
                    // Example: a 1080 by 1920 screenshot is scaled to 540 by 960. The int cast
                    // truncates odd sizes, so 1081 gives 540.
                    final float screenImageWidth = screenWidth / DEFAULT_SCREEN_RESOLUTION_SCALE_FACTOR;
                    final float screenImageHeight = screenHeight / DEFAULT_SCREEN_RESOLUTION_SCALE_FACTOR;
                    // Scale down for transmit.
                    final Bitmap scaledBitmap = Bitmap.createScaledBitmap(screenshot, (int) screenImageWidth, (int) screenImageHeight, true);
                    // The full-size screenshot is recycled as soon as it is scaled, so it must not
                    // be used after this line.
                    screenshot.recycle();
                    // Check again here as pause could be
                    // pushed while screen shot is being taken.
                    if (!screenManager.isScreenSharingPaused()) {
                        sendChunksDownWire(scaledBitmap, (int) DEFAULT_SCREEN_RESOLUTION_SCALE_FACTOR);
                    }

                    // Reached whether or not chunks were sent, so the scaled bitmap is recycled
                    // either way.
                    scaledBitmap.recycle();
                } catch (Throwable throwable) {
                    Log.e(TAG, "An error occured when sending screen image", throwable);
                } finally {
                    // Release the lock taken for this capture.
                    releaseScreenReplicationLock();
                }
            }

        });
    }

    /**
     * Sends the screen as rectangular chunks down the wire. A chunk is only
     * sent if it has changed since the last one was sent.
     *
     * @param scaledBitmap The scaled bitmap to be sent.
     * @param scaleFactor  The scaling factor used to create scaled bitmap from
     *                     screenshot.
     */
    private void sendChunksDownWire(final Bitmap scaledBitmap, final int scaleFactor) {

        final int scaledScreenshotWidth = scaledBitmap.getWidth();
        final int scaledScreenshotHeight = scaledBitmap.getHeight();
        Bitmap subBitmap;
        boolean sendChunk;
        Bitmap previousChunk;
        boolean overlappingUpdatesOccurred = false;

        // Go through the entire screen to extract the chunks
        for (int x = 0; x < scaledScreenshotWidth; x += SCREEN_CHUNK_WIDTH) {
            for (int y = 0; y < scaledScreenshotHeight; y += SCREEN_CHUNK_HEIGHT) {
                final int chunkWidthBeforeScaling = SCREEN_CHUNK_WIDTH;
                final int chunkHeightBeforeScaling = SCREEN_CHUNK_HEIGHT;
                // Just in case the width of the screenshot doesn't divide by
                // the chunk width
                int adjustedBitmapWidth = chunkWidthBeforeScaling;
                int adjustedBitmapHeight = chunkHeightBeforeScaling;
                // Edge chunks are trimmed: at a width of 540 the last column starts at x = 520 and
                // is 20 pixels wide.
                if (x + adjustedBitmapWidth > scaledScreenshotWidth) {
                    adjustedBitmapWidth = scaledScreenshotWidth - x;
                }
                if (y + adjustedBitmapHeight > scaledScreenshotHeight) {
                    adjustedBitmapHeight = scaledScreenshotHeight - y;
                }
                try {
                    subBitmap = Bitmap.createBitmap(scaledBitmap, x, y, adjustedBitmapWidth, adjustedBitmapHeight);
                } catch (IllegalArgumentException eae) {
                    Log.w(TAG, "jdoe - Tmp patch for aspect ratio calc - will fix this ASAP! " + eae.getMessage(), eae);
                    // A chunk that cannot be cut is skipped and its stored previous chunk stays as
                    // it was.
                    continue;
                }

                sendChunk = true;
                previousChunk = null;
                if (previousChunks == null) {
                    // The extra column and row give trimmed edge chunks a slot: 540 / 40 + 1 = 14
                    // columns. The grid is built on the first chunk of a frame, so every chunk of
                    // that frame is sent.
                    previousChunks = new Bitmap[scaledScreenshotWidth / SCREEN_CHUNK_WIDTH + 1][scaledScreenshotHeight / SCREEN_CHUNK_HEIGHT + 1];
                }
                else if ((previousChunk = previousChunks[x / SCREEN_CHUNK_WIDTH][y / SCREEN_CHUNK_HEIGHT]) != null
                        && previousChunk.sameAs(subBitmap)) {
                    sendChunk = false;
                }

                // The new chunk is stored whether or not it is sent, so the next frame is compared
                // with this one.
                previousChunks[x / SCREEN_CHUNK_WIDTH][y / SCREEN_CHUNK_HEIGHT] = subBitmap;

                if (sendChunk) {
                    // We now calculate where the chunk should be placed on the
                    // server. On the server side, the screen will not be scaled.
                    // Therefore the location of the image needs to be set
                    // relative to the original screen rather than relative to
                    // the scaled down screenshot which is sent to the agent.
                    final int adjustedXOnServer = x * scaleFactor;
                    final int adjustedYOnServer = y * scaleFactor;
                    // This is the area on the image which will on paste on to
                    // the same area on the server. We have to calculate this
                    // from the coordinates of the chunks on the client.
                    final int adjustedWidthOnServer = adjustedBitmapWidth * scaleFactor;
                    final int adjustedHeightOnServer = adjustedBitmapHeight * scaleFactor;
                    // Example: the scaled chunk at (40, 80), sized 40 by 40, is placed at (80,
                    // 160) and sized 80 by 80 in unscaled coordinates.
                    window.sendImageData(subBitmap, adjustedXOnServer, adjustedYOnServer, adjustedWidthOnServer, adjustedHeightOnServer,
                            WindowImageType.JPEG);


                    // Once one changed chunk under an annotation is found, later chunks skip the
                    // check, and the listener fires at most once per frame.
                    if (!overlappingUpdatesOccurred) {
                        // UI has been replicated and was sent to agent.
                        // Check that none of the annotations intersect this area.
                        RectF chunkArea = new RectF(adjustedXOnServer, adjustedYOnServer,
                                adjustedXOnServer + adjustedWidthOnServer, adjustedYOnServer + adjustedHeightOnServer);
                        if (isIntersectedByAnnotation(chunkArea)) {
                            // previousChunk is null for the first frame after a reset, and a null
                            // chunk always counts as changed.
                            if (ChunkChangeAnalyser.chunkHasChangedSignificantly(previousChunk, subBitmap)) {
                                // As this chunk has changed, and it intersects with an annotation
                                // then the annotation on the agent will be stale so we should
                                // erase it.
                                overlappingUpdatesOccurred = true;
                            }
                        }
                    }
                }
            }
        }

        // Fired only after every chunk of the frame has been sent.
        if (onScreenUpdateListener != null && overlappingUpdatesOccurred) {
            onScreenUpdateListener.onScreenUpdate();
        }
    }

    /**
     * Checks to see whether any annotations intersect a given area.
     * Specifically, whether any annotations overlap with the area declared in
     * area.
     *
     * @param area The area to compare annotations with.
     * @return True if one or more annotations exists within the given area, else false.
     */
    private boolean isIntersectedByAnnotation(final RectF area) {
        // The overlay and its annotation view must be non-null; a null throws and is logged by the
        // send task's catch.
        AnnotationDrawableView annotationView = annotationOverlay.getAnnotationView();
        return annotationView.containsAnnotation(area);
    }
}
