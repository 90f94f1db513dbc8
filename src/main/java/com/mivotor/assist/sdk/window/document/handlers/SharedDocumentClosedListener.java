/*
 * Serves as a placeholder OverlayListener whose close, resize and move callbacks have no effect,
 * whether or not the close was local.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import com.mivotor.assist.sdk.overlay.OverlayListener;

/**
 * An {@link OverlayListener} that ignores all overlay events.
 */
public class SharedDocumentClosedListener implements OverlayListener {
	@Override
	public void onOverlayClosed(boolean isLocal) { }
	
	@Override
	public void onOverlaySizeChanged(final int width, final int height) { }
	
	@Override
	public void onOverlayMoved(final int x, final int y) { }
}
