/*
 * Static screen helpers: shifting touch points down by the status bar height, finding the topmost
 * view, caching the status bar height, and flattening a view tree.
 */
package com.mivotor.assist.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.List;

public class ScreenHelper {

    /**
     * -1 means not yet found; the first successful lookup is kept for all later calls, whatever
     * Resources is passed. If the resource id is missing, -1 is returned and the lookup repeats
     * next time.
     */
    private static int statusBarHeight = -1;
    
    public static Point getOffsetCoordinates(Activity activity, Point touch) {
        int x = touch.x;
        int y = touch.y;

        y += getStatusBarHeight(activity);

        return new Point(x,y);
    }
    
    public static View getContentView(Activity activity) {
        View parentView = activity.getWindow().getDecorView();
        
        // Climbs from the decor view until the parent is null or not a View, returning the topmost
        // View reached.
        while (parentView.getParent() != null) {
            ViewParent parent = parentView.getParent();
            if (!(parent instanceof View)) {
                break;
            }

            parentView = (View) parent;
        }
        
        return parentView;
    }
    
    public static int getStatusBarHeight(Activity activity) {
        return getStatusBarHeight(activity.getResources());
    }

    public static int getStatusBarHeight(Context context) {
        return getStatusBarHeight(context.getResources());
    }
    
    private static int getStatusBarHeight(Resources res) {
        if (statusBarHeight == -1) {
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = res.getDimensionPixelSize(resourceId);
            } 
        }
         
        return statusBarHeight;
   }
    
    public static void getChildrenOfView(ViewGroup parentViewGroup, List<View> children) {
        
        // Post-order, last child first: for children A and group B holding C, the list receives C,
        // B, A.
        for (int i = parentViewGroup.getChildCount() - 1; i >= 0; i--) {
            View child = parentViewGroup.getChildAt(i);
            
            if (child instanceof ViewGroup) {
                getChildrenOfView((ViewGroup)child, children);
            }
            
            children.add(child);
        }
    }
}
