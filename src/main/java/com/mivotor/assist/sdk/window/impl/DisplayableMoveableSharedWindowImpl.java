/*
 * Links a moveable shared window to a local overlay so position flows both ways: overlay moves are
 * sent out through move, while remote move messages reposition the linked overlay. Either link
 * method stores the overlay, registers for its events, sends its screen position, attaches a click
 * handler over its content view and then pushes its image, as one JPEG or in chunks. Closing the
 * overlay closes the window.
 */
package com.mivotor.assist.sdk.window.impl;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.ViewGroup;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.mouse.impl.OverlayAgentClickHandler;
import com.mivotor.assist.sdk.overlay.AssistImageOverlay;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.overlay.OverlayListener;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowMovedListener;

import java.util.Map;

/**
 * Allows this moveable shared window to be linked to and controlled by an Overlay class
 */
public class DisplayableMoveableSharedWindowImpl extends MoveableSharedWindowImpl
									   implements OverlayListener, OnSharedWindowMovedListener,
                                       DisplayableSharedWindow
{

private static String TAG = DisplayableMoveableSharedWindowImpl.class.getSimpleName();
	
	protected AssistOverlay linkedOverlay;

    private Integer sharedItemId;
    
	public DisplayableMoveableSharedWindowImpl(AEDTopic parentTopic,AssistCore core,
											   AssistConfig config,
											   boolean isInteractive, Integer sharedItemId)
    {
        super(parentTopic, core, config, isInteractive);
        this.sharedItemId = sharedItemId;
        // Registers itself for remote move messages so onSharedWindowMoved can mirror them onto
        // the linked overlay.
        addOnMovedListener(this);
    }

    @Override
    public void onOverlayMoved(int x, int y)
    {
        Log.i(TAG, "IMG onOverlayMoved location to send x="+x+" y="+y);
        move(x, y);
    }

	@Override
	public void onOverlaySizeChanged(int width, int height) {}

	@Override
	public void onOverlayClosed(boolean isLocal)
    {
		close();
	}

    @Override
    public void onSharedWindowMoved(int x, int y)
    {
        // Remote moves that arrive before either link method has run are ignored here, because no
        // overlay is set yet.
        if (linkedOverlay != null) {
            linkedOverlay.move(x, y, false);
        }
    }

    @Override
    public void linkWithOverlayAndSendImageBytes(AssistImageOverlay imageOverlay, boolean forceImageResend){
        Log.i(TAG, "IMG linkWithOverlayAndSendImageBytes() ENTRY");
        this.linkedOverlay = imageOverlay;
        linkedOverlay.addOverlayListener(this);
        // The overlay's current screen position is sent first, so the remote window starts where
        // the local view is.
        int[] location = new int[2];
        linkedOverlay.getLocationOnScreen(location);
        move(location[0], location[1]);
        addOnAgentMouseEventListener(new OverlayAgentClickHandler(core, (ViewGroup)imageOverlay.getContentView()));

        // Without image bytes only the link, position and click handler are set up; no size or
        // image is sent.
        byte[] imageBytes = imageOverlay.getImageBytes();
        if(imageBytes != null) {
            int imageWidth = imageOverlay.getWidth();
            int imageHeight = imageOverlay.getHeight();
            setSize(imageWidth, imageHeight);
            // The whole JPEG goes out in one message at origin 0,0, covering the overlay's full
            // width and height.
            sendImageData(imageBytes, 0, 0,
                    imageWidth, imageHeight, WindowImageType.JPEG);
        }
    }

	@Override
	public void linkWithOverlayAndSendImage(AssistOverlay overlay, boolean forceImageResend){
        Log.i(TAG, "IMG linkWithOverlayAndSendImage() ENTRY");
		this.linkedOverlay = overlay;
		linkedOverlay.addOverlayListener(this);
		int[] location = new int[2];
		linkedOverlay.getLocationOnScreen(location);
		move(location[0], location[1]);
		addOnAgentMouseEventListener(new OverlayAgentClickHandler(core, (ViewGroup)overlay.getContentView()));
		
		Bitmap image = overlay.getStaticImage();

		if(image != null ){
			// The window size here follows the bitmap's pixel size, not the overlay's view size as
			// in the bytes path.
			setSize(image.getWidth(), image.getHeight());
			sendImageChunked(image, forceImageResend);
		}
	}

    @Override
    public Map getMetadata() {
        Map metadata = super.getMetadata();

        // Null and -1 both mean no shared item, so the key is left out of the metadata in either
        // case.
        if (sharedItemId != null && sharedItemId != -1) {
            metadata.put("sharedItemId", sharedItemId.toString());
        }
        return metadata;
    }
}
