/*
 * Declares an overlay that shows a Bitmap image and can return that image as bytes.
 */
package com.mivotor.assist.sdk.overlay;

import android.graphics.Bitmap;

public interface AssistImageOverlay extends AssistOverlay {

    void setImage(Bitmap image);

    byte[] getImageBytes();
}
