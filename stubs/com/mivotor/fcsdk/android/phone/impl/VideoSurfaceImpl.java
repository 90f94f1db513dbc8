/* Stand-in for the calling SDK's VideoSurfaceImpl: a plain local replacement, not the real library. */
package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.VideoSurfaceListener;

import org.webrtc.EglRenderer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video surface of the given size that draws nothing. As no video arrives, the listener is
 * never called. Each frame listener added gets one black frame, posted on the main looper.
 */
public class VideoSurfaceImpl extends VideoSurface {
    private final Point dimensions;
    private final List<EglRenderer.FrameListener> frameListeners = new CopyOnWriteArrayList<EglRenderer.FrameListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public VideoSurfaceImpl(Context context, Point dimensions, VideoSurfaceListener listener) {
        super(context);
        this.dimensions = dimensions;
        if (dimensions != null) {
            setLayoutParams(new ViewGroup.LayoutParams(dimensions.x, dimensions.y));
        }
    }

    /**
     * Hands the listener one black frame, scaled by scale, unless it is removed first.
     */
    public void addFrameListener(final EglRenderer.FrameListener listener, final float scale) {
        frameListeners.add(listener);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (frameListeners.contains(listener)) {
                    listener.onFrame(blackFrame(scale));
                }
            }
        });
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        frameListeners.remove(listener);
    }

    private Bitmap blackFrame(float scale) {
        int width = getWidth();
        int height = getHeight();
        if ((width <= 0 || height <= 0) && dimensions != null) {
            width = dimensions.x;
            height = dimensions.y;
        }
        width = Math.max(1, Math.round(width * scale));
        height = Math.max(1, Math.round(height * scale));
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        return frame;
    }
}
