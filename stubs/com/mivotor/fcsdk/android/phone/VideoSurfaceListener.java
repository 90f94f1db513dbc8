/* Stand-in for the calling SDK's VideoSurfaceListener: a plain local replacement, not the real library. */
package com.mivotor.fcsdk.android.phone;

/**
 * Told about video rendering on a {@link VideoSurface}. The stand-in renders no video, so it
 * never calls these itself.
 */
public interface VideoSurfaceListener {

    void onFrameSizeChanged(int width, int height, VideoSurface.Endpoint endpoint, VideoSurface videoSurface);

    void onSurfaceRenderingStarted(VideoSurface videoSurface);
}
