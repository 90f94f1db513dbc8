/*
 * Measures how far the activity's content has been shifted vertically, as an adjustPan soft-input
 * mode does, by planting a zero-size gone view in the content view and comparing its screen
 * position with where it was first seen. setupLayoutPannedWatcher ends any earlier watch, then
 * registers a global layout listener that adds the marker on the first layout pass and records its
 * location. getLayoutPannedYOffset reads the current location, and endWatch unregisters the
 * listener and removes the marker. Every access to the shared fields happens under one lock.
 */
package com.mivotor.assist.sdk.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

@SuppressLint("NewApi")
public class LayoutAdjustPanWatcher {
    
    private static final String TAG = LayoutAdjustPanWatcher.class.getSimpleName();
    
    private ViewTreeObserver.OnGlobalLayoutListener treeListener;
    private ViewGroup rootViewToWatch;
    private View invisibleView;
    private final int[] initialInvisibleViewLocation = new int[2];
    private final int[] currentLocation = new int[2];
    private final Object lock = new Object();
    
    public void setupLayoutPannedWatcher(final Activity activity) {
        endWatch();
        
        synchronized (lock) {
            rootViewToWatch = (ViewGroup) activity.findViewById(android.R.id.content);
        
            treeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                
                @Override
                public void onGlobalLayout() {
                    Log.v(TAG, "onGlobalLayout");
                    synchronized (lock) {
                        // The marker is added once; later layout passes keep the recorded starting
                        // position, so offsets measure against the first layout.
                        if (invisibleView == null) {
                            addInvisibleViewToLayout(rootViewToWatch);
                            invisibleView.getLocationOnScreen(initialInvisibleViewLocation);
                            Log.v(TAG, "initial adjustPan view position x: " + initialInvisibleViewLocation[0] + ", y=" + initialInvisibleViewLocation[1]);
                        }
                    }        
                }
                
                private void addInvisibleViewToLayout(ViewGroup container) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                    invisibleView = new View(activity);
                    invisibleView.setLayoutParams(params);
                    invisibleView.setVisibility(View.GONE);
                    container.addView(invisibleView);
                }
            };
            
            rootViewToWatch.getViewTreeObserver().addOnGlobalLayoutListener(treeListener);
        }
    }
    
    public void endWatch() {
        synchronized (lock) {
            if (rootViewToWatch != null) {
                
                // Before Jelly Bean (API 16) only the older removeGlobalOnLayoutListener name
                // exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    rootViewToWatch.getViewTreeObserver().removeGlobalOnLayoutListener(treeListener);
                } else {
                    rootViewToWatch.getViewTreeObserver().removeOnGlobalLayoutListener(treeListener);
                }                
                rootViewToWatch.removeView(invisibleView);
            }
            
            // Clearing the marker makes getLayoutPannedYOffset return 0 and lets the next setup
            // add a new one.
            invisibleView = null;
        }
    }
    
    public int getLayoutPannedYOffset() {
        synchronized (lock) {    
            if (invisibleView == null) {
                return 0;
            }
            
            invisibleView.getLocationOnScreen(currentLocation);
            
            // Positive when the content moved up: a marker first at y 800 and now at y 500 gives
            // 300.
            return initialInvisibleViewLocation[1] - currentLocation[1];
        }
    }
}
