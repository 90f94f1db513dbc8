/*
 * Extends the video surface with two additions: a touch listener that is invoked from onTouchEvent
 * as well as being handed to the base view, and one-shot frame capture. capture attaches a
 * temporary WebRTC EglRenderer frame listener, passes the first frame bitmap it receives to the
 * caller, then detaches that listener on the main thread.
 */
package com.mivotor.assist.sdk.video.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

import com.mivotor.assist.sdk.video.Captureable;
import com.mivotor.assist.sdk.video.OnScreenshotCapturedListener;
import com.mivotor.fcsdk.android.phone.VideoSurfaceListener;
import com.mivotor.fcsdk.android.phone.impl.VideoSurfaceImpl;

import org.webrtc.EglRenderer;

public final class CaptureableTouchableVideoSurfaceImpl extends VideoSurfaceImpl implements Captureable {
    private final Context mContext;
    private View.OnTouchListener onTouchListener;
    private OnScreenshotCapturedListener mScreenshotCapturedListener;

    /**
     * The context is kept so that capture can build a Handler on its main looper.
     */
    public CaptureableTouchableVideoSurfaceImpl(final Context context, final Point dimensions, VideoSurfaceListener listener) {
        super(context, dimensions, listener);
        mContext = context;
    }

    @Override
    public void setOnTouchListener(final View.OnTouchListener listener) {
        super.setOnTouchListener(listener);
        onTouchListener = listener;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The base handling always runs first, but its result is discarded. The stored listener's
        // result is returned instead, or false when no listener is set.
        super.onTouchEvent(event);

        if (onTouchListener != null) {
            return onTouchListener.onTouch(this, event);
        }

        return false;
    }

    @Override
    public void capture(@NonNull final OnScreenshotCapturedListener listener) {
        this.mScreenshotCapturedListener = listener;

        // A scale of 1.0f requests frames at full size. Each call adds a new frame listener, so
        // overlapping calls each receive their own single frame.
        this.addFrameListener(new EglRenderer.FrameListener() {
            private boolean mFrameNotified;

            @Override
            public void onFrame(final Bitmap bitmap) {

                // Prevent sending more than one frame per capture request
                if (!mFrameNotified) {
                    // Frames can keep arriving until the posted removal runs, so this flag stops a
                    // second delivery to the same caller.
                    mFrameNotified = true;
                    listener.onScreenshotCaptured(bitmap);

                    final EglRenderer.FrameListener thisFrameListener = this;
                    final Handler handler = new Handler(mContext.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeFrameListener(thisFrameListener);
                        }
                    });
                }
            }
        }, 1.0f);
    }
}
