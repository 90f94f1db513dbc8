/* Stand-in for the calling SDK's VideoSurface: a plain local replacement, not the real library. */
package com.mivotor.fcsdk.android.phone;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The view a call's video is drawn into. The stand-in draws nothing, so pausing and resuming do
 * nothing.
 */
public abstract class VideoSurface extends SurfaceView {

    /**
     * Which end of the call a frame comes from. The callers only pass it along, so no values are
     * given here; pass null when calling a listener by hand.
     */
    public enum Endpoint {
    }

    public VideoSurface(Context context) {
        super(context);
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
