/*
 * Delivers agent mouse events to views inside an overlay's content group. It flattens the group's
 * view tree into a list in front-to-back order and keeps the views whose window bounds contain the
 * point. It then sends a synthesized MotionEvent on the UI thread to the first of those that is
 * clickable and visible, translated into that view's own coordinates. The press time recorded on
 * MOUSE_DOWN is shared by later MOVE and UP events, so together they form one gesture.
 */
package com.mivotor.assist.sdk.mouse.impl;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay Agent Click Handler dispatches agent touch events to the first clickable, visible view
 * of the overlay content at the event location.
 */
public class OverlayAgentClickHandler implements OnMouseEventListener {

    private static final String TAG = OverlayAgentClickHandler.class.getSimpleName();
    private AssistCore core;
    /**
     * Set on the UI thread at each MOUSE_DOWN and reused as the down time of every event until the
     * next press; it is zero before any press.
     */
    private long downTime = 0;
    private ViewGroup contentViewGroup;
    public static final int SOURCE_AGENT = 9998;

    public OverlayAgentClickHandler(AssistCore core, ViewGroup contentViewGroup) {
        this.core = core;
        this.contentViewGroup = contentViewGroup;
    }

    @Override
    public boolean onMouseEvent(final MouseEvent mouseEvent) {
        final int x = mouseEvent.getX();
        final int y = mouseEvent.getY();

        Log.i(TAG, "Mouse event on overlay at " + x + ", " + y + " " + mouseEvent.getType());

        List<View> viewsAtLocation = getViewsAtLocation(getContentViewGroup(), x, y);
        // Only the first qualifying view gets the event; views behind it are never reached.
        for (final View view : viewsAtLocation) {
            if (view.isClickable() && view.getVisibility() == View.VISIBLE) {
                core.getCurrentActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mouseEvent.getType() == MouseEventType.MOUSE_DOWN) {
                            downTime = SystemClock.uptimeMillis();
                        }
                        int[] webviewCoords = new int[2];
                        view.getLocationOnScreen(webviewCoords);
                        // The view's screen position is subtracted, so a point at x 250 on a view
                        // whose left edge is at screen x 200 arrives as x 50.
                        int webviewX = x - webviewCoords[0];
                        int webviewY = y - webviewCoords[1];

                        MotionEvent touchEvent = createMotionEvent(webviewX, webviewY, mouseEvent.getType(), SOURCE_AGENT);
                        view.dispatchTouchEvent(touchEvent);
                        touchEvent.recycle();
                    }
                });

                return true;
            }
        }
        // The event is reported as consumed even when no view qualified.
        return true;
    }

    /**
     * Protected so that a subclass can supply a different root to search.
     */
    protected ViewGroup getContentViewGroup() {
        return this.contentViewGroup;
    }

    private List<View> getViewsAtLocation(ViewGroup rootContentView, int x, int y) {
        List<View> toReturn = new ArrayList<View>();

        List<View> views = new ArrayList<View>();
        getChildrenOfView(rootContentView, views);
        for (View viewToCheck : views) {
            // Only keep views that contain the point
            if (isPointInsideView(viewToCheck, x, y)) {
                toReturn.add(viewToCheck);
            }
        }
        return toReturn;
    }

    /**
     * Children are visited from the last index to the first, and each group's descendants are
     * added before the group itself. Deeper and later-added views therefore come earlier in the
     * list. The root itself is not added.
     */
    private void getChildrenOfView(ViewGroup viewgroup, List<View> childViews) {
        int count = viewgroup.getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            View view = viewgroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                getChildrenOfView((ViewGroup) view, childViews);
            }
            childViews.add(view);
        }
    }

    private boolean isPointInsideView(View view, int x, int y) {
        int[] pos = new int[2];
        view.getLocationInWindow(pos);
        int left = pos[0];
        int top = pos[1];
        int right = left + view.getWidth();
        int bottom = top + view.getHeight();

        // The strict comparisons leave the edges out: a view at left 100 with width 50 accepts x
        // only from 101 to 149.
        if (x > left && x < right && y > top && y < bottom) {
            return true;
        }

        return false;
    }

    private MotionEvent createMotionEvent(int x, int y, MouseEventType mouseEventType, int source) {
        int action;
        if (mouseEventType == MouseEventType.MOUSE_DOWN) {
            action = MotionEvent.ACTION_DOWN;
        } else if (mouseEventType == MouseEventType.MOUSE_MOVE) {
            action = MotionEvent.ACTION_MOVE;
        } else {
            // Any type other than DOWN or MOVE becomes ACTION_UP.
            action = MotionEvent.ACTION_UP;
        }

        long eventTime = SystemClock.uptimeMillis();

        final MotionEvent event = MotionEvent.obtain(downTime,
                eventTime, action, x, y, 0);
        event.setSource(source);
        return event;
    }
}
