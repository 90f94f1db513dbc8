/*
 * Adds resizing to the displayable moveable window. Requests come from remote window-resized
 * messages and from local overlay size changes. Both feed a worker that keeps only the latest size
 * and, one second after the first request in a burst, sets the window size, resends the overlay's
 * image at that size and moves the overlay to its current position. Remote resizes also resize the
 * linked overlay at once and notify size listeners in the order they were added.
 */
package com.mivotor.assist.sdk.window.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.agent.commands.Command;
import com.mivotor.assist.sdk.agent.messages.WindowResizedExpression;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.overlay.AssistImageOverlay;
import com.mivotor.assist.sdk.window.ResizeableSharedWindow;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowSizeChangedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of ResizeableSharedWindow
 */
public class DisplayableResizeableMoveableSharedWindowImpl extends DisplayableMoveableSharedWindowImpl
										      implements ResizeableSharedWindow
{

	private static final String TAG = DisplayableMoveableSharedWindowImpl.class.getSimpleName();

    protected List<OnSharedWindowSizeChangedListener> sizeChangedListeners = new ArrayList<OnSharedWindowSizeChangedListener>();

    private ResizerWorker resizerWorker = new ResizerWorker();

    public DisplayableResizeableMoveableSharedWindowImpl(AEDTopic parentTopic, AssistCore core,
			 							 				 AssistConfig config,
                                                         boolean isInteractive, Integer sharedItemId)
    {
        super(parentTopic, core, config, isInteractive, sharedItemId);

        addSupportedMessage(new WindowResizedExpression(new Command() {
            @Override
            public void execute(byte[] command, AEDParticipant source, AEDTopic topic)
            {
                // Width and height are read as unsigned 16-bit values from bytes 2-3 and 4-5,
                // after the 2-byte message type, the same layout move uses for outgoing positions.
                int width = UnsignedShort.asInteger(command[2], command[3]);
                int height = UnsignedShort.asInteger(command[4], command[5]);

                // The worker is only fed when an overlay is linked, since its task reads that
                // overlay's position and image.
                if (linkedOverlay != null) {
                    // Resize local view.
                    linkedOverlay.resize(width, height, false);
                    resizerWorker.resize(width, height);
                }

                for (OnSharedWindowSizeChangedListener sizeChangedListener : sizeChangedListeners)
                {
                    sizeChangedListener.onSharedWindowSizeChanged(width, height);
                }
            }
        }));
	}

    @Override
    public void addOnSizeChangedListener(OnSharedWindowSizeChangedListener sizeChangedListener)
    {
        this.sizeChangedListeners.add(sizeChangedListener);
    }

    @Override
    public void onOverlaySizeChanged(int width, int height)
    {
        Log.i(TAG, "IMG onOverlaySizeChanged ENTRY");
        // Local size changes go through the same coalescing worker, so a run of changes produces
        // at most one resend per interval instead of one per change.
        resizerWorker.resize(width, height);
    }

    @Override
    public Map getMetadata() {
        Map metaData = super.getMetadata();
        metaData.put("resizeable", "true");
        return metaData;
    }

    @Override
    public void close() {
        super.close();
        // The window is done with, so its resizer thread ends; a pending resize is dropped.
        resizerWorker.handler.getLooper().quitSafely();
    }

    /*
     * Coalesces resize requests and applies the latest size after a delay on a background thread.
     */
    private class ResizerWorker {

        private final String TAG = ResizerWorker.class.getSimpleName();
        /**
         * Delay in milliseconds between the first request of a burst and the resize it triggers.
         */
        private final long INTERVAL = 1000;
        private Handler handler;
        /**
         * True while a task is posted and has not yet started; it is guarded by the worker's lock.
         */
        private boolean scheduled;
        private int lastWidth, lastHeight;

        public ResizerWorker() {

            // One background thread per window, so resizing and resending run off the caller's
            // thread. It ends when the window closes.
            HandlerThread handlerThread = new HandlerThread("ResizerWorker");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        private synchronized void resize(int width, int height) {

            // Later calls made before the task runs overwrite these, so only the newest size is
            // applied; for example, 800x600 then 820x610 within a second yields one resize to
            // 820x610.
            lastWidth = width;
            lastHeight = height;

            if (!scheduled) {

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // Cleared under the lock before the size is read, so a request arriving
                        // during this run schedules another run with its size, and a failed run
                        // does not block later resizes.
                        synchronized (ResizerWorker.this) {
                            scheduled = false;
                        }

                        setSize(lastWidth, lastHeight);
                        sendWindowImageData();

                        // Once the new size and image are out, the overlay is moved to its own
                        // current screen position.
                        int[] location = new int[2];
                        linkedOverlay.getLocationOnScreen(location);

                        linkedOverlay.move(location[0], location[1]);
                    }

                    private void sendWindowImageData() {


                        // Byte-backed overlays get their JPEG resent whole at the new size, and
                        // one without bytes gets no image. Other overlays have their static bitmap
                        // scaled to the new size and sent in chunks with the resend flag set.
                        if (linkedOverlay instanceof AssistImageOverlay) {
                            AssistImageOverlay imgOverlay = (AssistImageOverlay) linkedOverlay;

                            if(imgOverlay.getImageBytes() == null) return;

                            sendImageData(imgOverlay.getImageBytes(), 0, 0, lastWidth, lastHeight, WindowImageType.JPEG);
                        } else {
                            // Filtering is off, so scaling picks the nearest pixels rather than
                            // smoothing them.
                            sendImageChunked(Bitmap.createScaledBitmap(linkedOverlay.getStaticImage(), lastWidth, lastHeight, false), true);
                        }
                    }
                }, INTERVAL);
                // This is set inside the same synchronized method that posts the task, so
                // concurrent calls cannot post a second task.
                scheduled = true;
            }
        }
    }

}
