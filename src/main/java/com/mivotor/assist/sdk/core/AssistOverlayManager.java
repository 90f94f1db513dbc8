/*
 * Manages the overlays drawn over the current activity's content view: one annotation and one
 * spotlight overlay built by init, component overlays that pile up, and shared-content overlays
 * (error, image, web, document) where each new one closes those already present. init must run
 * before the add and show methods, since it supplies the parent view every overlay is built on and
 * creates the annotation overlay that orientationChanged, showOverlays and the web and document
 * adders call directly. showOverlays, hideOverlays, orientationChanged and dismissOverlays fan one
 * call out across both lists and the fixed overlays. A closing shared overlay removes itself and
 * wipes annotations through a listener.
 */
package com.mivotor.assist.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.overlay.AssistImageOverlay;
import com.mivotor.assist.sdk.overlay.AssistInteractiveOverlay;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.overlay.AssistSpotlightOverlay;
import com.mivotor.assist.sdk.overlay.OverlayListener;
import com.mivotor.assist.sdk.overlay.impl.AssistAnnotationOverlayImpl;
import com.mivotor.assist.sdk.overlay.impl.AssistDocumentOverlay;
import com.mivotor.assist.sdk.overlay.impl.AssistErrorOverlay;
import com.mivotor.assist.sdk.overlay.impl.AssistImageOverlayImpl;
import com.mivotor.assist.sdk.overlay.impl.AssistOverlayTools;
import com.mivotor.assist.sdk.overlay.impl.AssistSinglePageDocumentOverlay;
import com.mivotor.assist.sdk.overlay.impl.AssistSpotlightOverlayImpl;
import com.mivotor.assist.sdk.overlay.impl.AssistWebOverlayImpl;
import com.mivotor.assist.sdk.window.document.SharedImageData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AssistOverlayManager {

    private static final String TAG = AssistOverlayManager.class.getSimpleName();
        
    /**
     * Reference video size for a screen whose longer side is BASE_SCREEN_WIDTH pixels;
     * getVideoSize scales both by the same factor.
     */
    private static int BASE_VIDEO_WIDTH = 480;
    private static int BASE_VIDEO_HEIGHT = 360;
    private static int BASE_SCREEN_WIDTH = 1920;
    
    private Context context;
    private Point screenSize;
    
    /**
     * Guards init so the annotation and spotlight overlays are built once, until resetInitialised
     * clears it.
     */
    private boolean initialised;
    
    /**
     * Wrapped so single calls are synchronized; the clear methods loop over copies because closing
     * an overlay can remove it from its list through a listener.
     */
    private final List<AssistOverlay> componentOverlays = Collections.synchronizedList(new ArrayList<AssistOverlay>());    
    private final List<AssistOverlay> sharedContentOverlays = Collections.synchronizedList(new ArrayList<AssistOverlay>());
    private AssistAnnotationOverlay annotationOverlay;
    private AssistSpotlightOverlay spotlightOverlay;
    
    
    /**
     * Refreshed from the activity's content view on every init call, even when the overlays
     * already exist, so later overlays attach to the latest activity.
     */
    private View overlayParentView;
    
    public AssistOverlayManager(Context context, Point screenSize) {
        this.context = context;
        this.screenSize = screenSize;
    }
    
    /**
     * Synchronized so two concurrent calls cannot both see initialised as false and build two
     * annotation overlays.
     */
    public synchronized void init(Activity currentActivity) {
        
        overlayParentView = currentActivity.findViewById(android.R.id.content);
        if(!initialised) {
            
            annotationOverlay = new AssistAnnotationOverlayImpl(context, overlayParentView);
            annotationOverlay.init();

            spotlightOverlay = new AssistSpotlightOverlayImpl(context, overlayParentView);
            spotlightOverlay.init();
            
            initialised = true;
        }        
    }

    /**
     * The next init then builds fresh annotation and spotlight overlays on the current parent
     * view; the old ones are not closed here.
     */
    public void resetInitialised() {
        this.initialised = false;
    }
    
    public List<AssistOverlay> getOverlays() {
        return sharedContentOverlays;
    }
    
    public void orientationChanged() {
        Log.i(TAG, "orientationChanged()");

        for (AssistOverlay ao : sharedContentOverlays) {
            ao.orientationChanged();
        }

        for (AssistOverlay ao : componentOverlays) {
            ao.orientationChanged();
        }

        annotationOverlay.orientationChanged();
    }
    
    public AssistAnnotationOverlay getAnnotationsOverlay() {
        return annotationOverlay;
    }
    
    public AssistSpotlightOverlay getSpotlightOverlay() {
        return spotlightOverlay;
    }
    
    /**
     * Component overlays never replace one another; the overlay is added to the list before init
     * and show.
     */
    public void addComponentOverlay(AssistOverlay assistOverlay) {
        componentOverlays.add(assistOverlay);
        assistOverlay.init(); 
        assistOverlay.show();
    }
    
    /**
     * Existing shared overlays are closed and the list emptied before this one is initialised,
     * shown and added. The listener attached last drops it from the list and clears annotations
     * when it closes.
     */
    public void addSharedContentOverlay(final AssistOverlay overlay) {
        clearAdditionalOverlays();
        overlay.init();
        overlay.show();
        sharedContentOverlays.add(overlay);
        overlay.addOverlayListener(new OverlayListener() {
            
            @Override
            public void onOverlaySizeChanged(int width, int height) {

            }
            
            @Override
            public void onOverlayMoved(int x, int y) {
                
            }
            
            @Override
            public void onOverlayClosed(boolean localAction) {
                sharedContentOverlays.remove(overlay);
                if(annotationOverlay != null) {
                    annotationOverlay.clearAllAnnotations();
                }
            }
        }); 
    }
    
    public AssistOverlay addErrorOverlay(String message, AssistSharedDocumentViewConstraints constraints) {
        AssistOverlay retval = new AssistErrorOverlay(context, constraints, overlayParentView, message);
        addSharedContentOverlay(retval);
        if(annotationOverlay != null) {
            annotationOverlay.clearAllAnnotations();
        }
        return retval;
    }
    
    public AssistImageOverlay addImageOverlay(SharedImageData imageData, AssistSharedDocumentViewConstraints constraints) {
        // Oversized bitmaps are scaled down for display, while the original image bytes go to the
        // overlay as they are.
        Bitmap displayableBitmap = AssistOverlayTools.scaleBitmapIfTooBigToDisplayOnDevice(context, imageData.getImageBitmap());
        AssistImageOverlay retval = new AssistImageOverlayImpl(context, constraints, overlayParentView, displayableBitmap, imageData.getImageBytes());
        addSharedContentOverlay(retval);
        if(annotationOverlay != null) {
            annotationOverlay.clearAllAnnotations();
        }
        return retval;
    }

    public AssistInteractiveOverlay addWebOverlay(AssistSharedDocumentViewConstraints constraints) {
        AssistInteractiveOverlay retval = new AssistWebOverlayImpl(context, constraints, overlayParentView, null);
        addSharedContentOverlay(retval);
        annotationOverlay.clearAllAnnotations();
        return retval;
    }

    public AssistDocumentOverlay addDocumentOverlay(AssistSharedDocumentViewConstraints constraints) {
        AssistDocumentOverlay overlay;

        // Below KitKat (API 19) the single-page subclass is used; both are handled through the
        // AssistDocumentOverlay type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            overlay = new AssistSinglePageDocumentOverlay(context, constraints, overlayParentView);
        } else {
            overlay = new AssistDocumentOverlay(context, constraints, overlayParentView);
        }

        // Attached before addSharedContentOverlay adds its own listener, so a closed document
        // clears annotations through both handlers.
        overlay.addOverlayListener(new OverlayListener() {
            @Override
            public void onOverlaySizeChanged(int width, int height) {
            }
            @Override
            public void onOverlayMoved(int x, int y) {
            }
            @Override
            public void onOverlayClosed(boolean localAction) {
                if(annotationOverlay != null) {
                    annotationOverlay.clearAllAnnotations();
                }
            }
        });

        addSharedContentOverlay(overlay);
        Log.v(TAG, "clearAllAnnotations() ");
        annotationOverlay.clearAllAnnotations();
        return overlay;
    }

    
    /**
     * Nothing is shown without draw-over-apps permission; below M the check returns true.
     */
    public void showOverlays() {
        if(isOverlayPermissionGranted(context)) {
            annotationOverlay.show();
            spotlightOverlay.show();
            for (AssistOverlay ao : sharedContentOverlays) {
                ao.show();
            }
            for (AssistOverlay ao : componentOverlays) {
                ao.show();
            }
        }
    }
    
    public void hideOverlays() {
        
        if(annotationOverlay != null && annotationOverlay.isShowing()) {
            annotationOverlay.hide();
        }
        for (AssistOverlay sharedOverlay : sharedContentOverlays) {
            sharedOverlay.hide();
        }

        for (AssistOverlay componentOverlay : componentOverlays) {
            componentOverlay.hide();
        }
    }
      
    /**
     * The annotation overlay is closed only if it is showing; then shared and component overlays
     * are closed and both lists emptied. The annotation and spotlight references remain, so
     * showOverlays still reaches them.
     */
    public void dismissOverlays() {
        if(annotationOverlay != null && annotationOverlay.isShowing()) {
            annotationOverlay.close(true);
        }
        
        clearAdditionalOverlays();
        clearComponentOverlays();
    }
    
    private void clearComponentOverlays() {
        // Loops over a snapshot so that close calls altering componentOverlays cannot break the
        // iteration; the clear afterwards drops whatever is left.
        List<AssistOverlay> toBeRemoved = new ArrayList<AssistOverlay>(componentOverlays);
        for (AssistOverlay assistOverlay : toBeRemoved) {
            assistOverlay.close(true);
        }
        componentOverlays.clear();        
    }

    public void clearAdditionalOverlays() {
        Log.v(TAG, "clearAdditionalOverlays() - such as images, pdf");
        List<AssistOverlay> toBeRemoved = new ArrayList<AssistOverlay>(sharedContentOverlays);
        for (AssistOverlay assistOverlay : toBeRemoved) {
            assistOverlay.close(true);
        }
        sharedContentOverlays.clear();
    }

    public void clearAnnotations() {
        Log.v(TAG, "clearAnnotations()");
        if(annotationOverlay != null) {
            annotationOverlay.clearAllAnnotations();
        }
    }

    /**
     * Scales 480x360 by the ratio of the longer screen side to 1920, picking whichever division is
     * at most 1. A 1280x720 screen gives 1280/1920 = 0.667, so 320x240; a 2560x1440 screen gives
     * 1920/2560 = 0.75, so 360x270. The int casts truncate.
     */
    protected Point getVideoSize() {
        float maxDimension = screenSize.x > screenSize.y ? screenSize.x : screenSize.y;
        
        float scale = BASE_SCREEN_WIDTH >= maxDimension ? maxDimension/BASE_SCREEN_WIDTH : BASE_SCREEN_WIDTH/maxDimension;
        
        return new Point((int)(BASE_VIDEO_WIDTH * scale), (int)(BASE_VIDEO_HEIGHT * scale));
    }    
    
    public View getOverlaysParentView() {
        return overlayParentView;
    }
    
    /**
     * Settings.canDrawOverlays exists from API 23 (M); earlier versions grant this permission at
     * install, so true is returned.
     */
    public static boolean isOverlayPermissionGranted(Context context) {
        boolean overlayGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            overlayGranted = Settings.canDrawOverlays(context);
        } else {
            overlayGranted = true;
        }

        return overlayGranted;
    }
}
