/* Stand-in for the WebRTC library's EglRenderer: a plain local replacement, not the real library. */
package org.webrtc;

import android.graphics.Bitmap;

/**
 * Only its frame listener type is used.
 */
public class EglRenderer {

    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
