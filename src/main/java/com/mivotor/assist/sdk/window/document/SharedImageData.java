/*
 * Holds one decoded image with the bytes it came from and the MIME type reported by the decoder;
 * the bitmap may be null when decoding fails.
 */
package com.mivotor.assist.sdk.window.document;

import android.graphics.Bitmap;

public class SharedImageData {

	private Bitmap image = null;
	private String mimeType = null;
    private byte[] imageBytes = null;

    public SharedImageData(Bitmap image, byte[] imageBytes, String mimeType) {
        this.image = image;
        this.imageBytes = imageBytes;
		this.mimeType = mimeType;
	}

	public Bitmap getImageBitmap() {
		return image;
	}
	
	public String getMimeType() {
		return mimeType;
	}

    public byte[] getImageBytes() {
        return imageBytes;
    }
}
