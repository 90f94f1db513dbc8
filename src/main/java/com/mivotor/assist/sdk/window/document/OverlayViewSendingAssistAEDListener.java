package com.mivotor.assist.sdk.window.document;

import android.graphics.Bitmap;
import android.view.View;

import com.mivotor.assist.sdk.aed.impl.AssistAEDListenerWrapper;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.window.SharedWindow;

public abstract class OverlayViewSendingAssistAEDListener extends AssistAEDListenerWrapper {

	protected void participantHasJoined(AssistOverlay overlay,
										SharedWindow sharedWindow) {
        // window width and height are only set once on open - meaning scroll and
		// 'body height' is not taken into account. This is fine for PDFs as they
		// only have a single page.
		
		View webOverlayView = overlay.getContentView();
		// The drawing cache is enabled only for this snapshot and disabled again below.
		webOverlayView.setDrawingCacheEnabled(true);

		Bitmap bitmapFromCache = webOverlayView.getDrawingCache();
		// Null when the view cannot be drawn, for example before layout. In that case nothing is
		// sent.
		if (bitmapFromCache != null) {
			// The size is set before the image, so the window scales coordinates to the bitmap's
			// dimensions.
			sharedWindow.setSize(bitmapFromCache.getWidth(),
					bitmapFromCache.getHeight());
			sharedWindow.sendImageChunked(bitmapFromCache, true);
		}
		webOverlayView.setDrawingCacheEnabled(false);
	}

}
