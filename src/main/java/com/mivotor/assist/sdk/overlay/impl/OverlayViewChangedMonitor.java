package com.mivotor.assist.sdk.overlay.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener;
import com.mivotor.assist.sdk.window.SharedWindow;

public class OverlayViewChangedMonitor implements AssistOnViewChangedListener {

    private static final String TAG = AssistOnViewChangedListener.class.getSimpleName();

    private static final long INTERVAL = 1000;

    private SharedWindow sharedWindow;
    private AssistOverlayManager overlayManager;
    private Bitmap lastDrawnImage;
    private boolean scheduled;
    /**
     * -1 means nothing has been sent yet, so the first change is sent without delay.
     */
    private long lastSentTime = -1;
    private int scaleFactor;

    private Handler handler;
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Monitor for onViewChanged() calls on overlays using a handler on a separate thread. onViewChanged() can be very
     * frequently called so handler with task scheduling throttles the number of times onViewChanged() results in an
     * image being sent. A task is scheduled to send an image when a onViewChanged() call occurs, delayed so that
     * at least INTERVAL passes since the last image was sent.
     * <p>
     * The bitmap that is sent is got using the view from the call.
     *
     * @param sharedWindow   The shared window to send the image chunked to.
     * @param overlayManager The overlay manager.
     * @param scaleFactor    The scale for the bitmap.
     */
    public OverlayViewChangedMonitor(SharedWindow sharedWindow, AssistOverlayManager overlayManager, int scaleFactor) {
        this.sharedWindow = sharedWindow;
        this.overlayManager = overlayManager;
        this.scaleFactor = scaleFactor;
        // Each monitor runs its own thread, so captures are sent off the UI thread.
        HandlerThread handlerThread = new HandlerThread("OverlayViewDrawMonitor");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public synchronized void onViewChanged(View view) {
        Log.v(TAG, "onViewChanged: " + view);
        // If the view already has its drawing cache enabled, the change is ignored completely: no
        // capture and no send.
        if (!view.isDrawingCacheEnabled()) {
            view.setDrawingCacheEnabled(true);


            Bitmap bitmapFromCache = view.getDrawingCache();
            if (bitmapFromCache != null) {
                // For example, 1080×1920 with scaleFactor 2 gives 540×960. A scaleFactor of 0
                // throws ArithmeticException.
                int targetWidth = bitmapFromCache.getWidth() / scaleFactor;
                int targetHeight = bitmapFromCache.getHeight() / scaleFactor;
                lastDrawnImage = Bitmap.createScaledBitmap(bitmapFromCache, targetWidth, targetHeight, true);
                bitmapFromCache.recycle();
            }

            view.setDrawingCacheEnabled(false);

            // If the last send was 300 ms ago the delay is 700 ms. If it was 1500 ms ago there is
            // no delay.
            long scheduleDelay = 0;
            if (lastSentTime > 0) {
                long timeSinceLastSent = SystemClock.uptimeMillis() - lastSentTime;
                if (timeSinceLastSent < INTERVAL) {
                    scheduleDelay = INTERVAL - timeSinceLastSent;
                }
            }
            // Only a change with no task pending posts one. That task sends whatever
            // lastDrawnImage holds when it runs.
            if (!scheduled) {
                scheduleSendImageTask(scheduleDelay);
            }
        }
    }

    private void scheduleSendImageTask(long delay) {
        Log.v(TAG, "scheduleSendImageTask: " + delay);
        scheduled = true;
        handler.postDelayed(new SendImageTask(), delay);
    }

    private class SendImageTask implements Runnable {
        //Since async work is going on here, we need to synchronise on this instance to ensure
        //updates are atomic.
        @Override
        public void run() {
            synchronized (OverlayViewChangedMonitor.this) {
                // lastDrawnImage is still null if no capture has succeeded yet.
                sharedWindow.sendImageChunked(lastDrawnImage);
                // Taken after sending, so the interval counts from when the send finished.
                lastSentTime = SystemClock.uptimeMillis();
                scheduled = false;
            }
        }
    }

}
