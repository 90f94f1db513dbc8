/*
 * Base for overlays the user can drag, kept inside the parent view less the margins from
 * AssistSharedDocumentViewConstraints. A touch listener installed in init turns finger movement
 * into move calls. Both move and resize pass the requested values through CoordinateMapper, which
 * clamps them, and flag the change as local whenever clamping altered them. Clamping reads the
 * parent's width and height, the display height and the status bar height at call time, so results
 * follow the current layout and rotation.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.ScreenHelper;

public abstract class AssistDraggableOverlay extends AssistOverlayImpl {

    private static String TAG = AssistDraggableOverlay.class.getSimpleName();

    private final View parent;
    private final CoordinateMapper mapper = new CoordinateMapper();

    /**
     * Margins taken from the constraints, or 0 each when none are given; left and top bound the
     * smallest position, right and bottom bound the far edges.
     */
    private final int leftClamp;
    private final int rightClamp;
    private final int topClamp;
    private final int bottomClamp;
    private Context contextRef;

    public AssistDraggableOverlay(Context context, AssistSharedDocumentViewConstraints constraints, View parent, Point startCoords) {
        super(context, parent, true, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, startCoords, Gravity.NO_GRAVITY);
        this.contextRef = context;
        this.parent = parent;

        if (constraints != null) {
            leftClamp = constraints.leftMargin();
            rightClamp = constraints.rightMargin();
            topClamp = constraints.topMargin();
            bottomClamp = constraints.bottomMargin();
        } else {
            leftClamp = 0;
            rightClamp = 0;
            topClamp = 0;
            bottomClamp = 0;
        }

        // Only the left and top margins are applied at construction; for example, start (5, 300)
        // with a left margin of 20 becomes (20, 300).
        if (startCoords != null) {
            int[] location = new int[2];
            mapper.clampTopLeft(startCoords.x, startCoords.y, location); // Clamps coords to within the top and left boundaries.

            startCoords = new Point(location[0], location[1]);

            setCoordinates(startCoords);
        }
    }


    @Override
    public void init() {

        super.init();

        // Replaces any existing touch listener on the content view with the one from
        // getPopupOnTouchListener.
        addDraggablePopupBehaviourToView(getContentView());
    }

    private void addDraggablePopupBehaviourToView(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        View.OnTouchListener onTouchListener = getPopupOnTouchListener();
        view.setOnTouchListener(onTouchListener);

        view.setKeepScreenOn(true);
    }

    /**
     * Hook for subclasses; the resizeable overlay returns a listener that also handles pinch.
     */
    protected View.OnTouchListener getPopupOnTouchListener() {
        return new PopupWindowDragOnTouchListener();
    }

    /**
     * Moves the overlay as it is dragged.
     */
    private final class PopupWindowDragOnTouchListener implements View.OnTouchListener {
        private float mLastX;
        private float mLastY;
        /**
         * -1 until the first ACTION_DOWN seeds them from the window location.
         */
        private int mCurrentX = -1;
        private int mCurrentY = -1;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Masking drops the pointer index bits, so multi-touch variants of these actions still
            // match the cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN: {
                    int[] startCoords = new int[2];
                    getLocationOnScreen(startCoords);
                    mCurrentX = startCoords[0];
                    mCurrentY = startCoords[1];
                    mLastX = event.getRawX();
                    mLastY = event.getRawY();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Since we're clamping the x & y at the edges, we need to fetch the 'actual'
                    // location from the Window as the "end coordinates".
                    int[] endCoords = new int[2];
                    getLocationOnScreen(endCoords);
                    mCurrentX = endCoords[0];
                    mCurrentY = endCoords[1];
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // Raw coordinates are screen-based, so the delta is unaffected by the view
                    // moving under the finger; for example, a window at (100, 200) with the finger
                    // going from (50, 60) to (70, 55) moves to (120, 195).
                    mCurrentX += event.getRawX() - mLastX;
                    mCurrentY += event.getRawY() - mLastY;
                    mLastX = event.getRawX();
                    mLastY = event.getRawY();

                    move(mCurrentX, mCurrentY);
                    break;
                }

                default: {
                    break;
                }
            }

            // Consumes every event, so the whole gesture stays with this listener.
            return true;
        }
    }

    @Override
    public void move(int x, int y, boolean originatedLocally) {
        try {
            // Clamp x & y positions to fall within the edges of the parent view.
            Point globalClampedPoint = mapper.clampPosition(x, y);

            // A request not marked local that clamping changed is re-flagged as local; for
            // example, (-10, 50) with a left margin of 0 becomes (0, 50) and is marked local.
            if (!originatedLocally && (x != globalClampedPoint.x || y != globalClampedPoint.y)) {
                originatedLocally = true;
            }

            super.move(globalClampedPoint.x, globalClampedPoint.y, originatedLocally);
        } catch (IllegalStateException e) {
            Log.e(TAG, "View may have been removed whilst being moved, with exception:" + e.getMessage());
        }
    }

    @Override
    public void resize(int width, int height, boolean originatedLocally) {
        int[] size = new int[2];
        // Keeps the current top-left corner fixed and trims width and height so the right and
        // bottom edges stay within the parent less the margins.
        mapper.clampScale(width, height, size);

        int newWidth = size[0];
        int newHeight = size[1];

        // As in move, a size changed by clamping is re-flagged as local.
        if (!originatedLocally && (newWidth != width || newHeight != height)) {
            originatedLocally = true;
        }
        super.resize(newWidth, newHeight, originatedLocally);
    }

    /**
     * Inner helper that reads the outer overlay's parent, margins, size and location; its only
     * state is the last DisplayMetrics fetched.
     */
    private class CoordinateMapper {
        private DisplayMetrics displayMetrics;

        public int getScreenWidth() {
            return parent.getWidth();
        }

        public int getScreenHeight() {
            return parent.getHeight();
        }


        /**
         * Clamps position of popup window at top and/or left boundaries
         */
        public void clampTopLeft(int x, int y, int[] location) {
            // Only raises values, so a point already inside the margins is unchanged.
            x = Math.max(leftClamp, x);
            y = Math.max(topClamp, y);

            location[0] = x;
            location[1] = y;
        }

        public Point clampPosition(int x, int y) {
            // Uses the overlay's current size as the window size.
            return clampPosition(x, y, getWidth(), getHeight());
        }


        /**
         * Clamps position of popup window(called when window is dragged).
         */
        public Point clampPosition(int x, int y, int windowWidth, int windowHeight) {
            int[] location = new int[2];
            clampTopLeft(x, y, location);

            x = location[0];
            y = location[1];

            // As Android statusbar is overlayed on the top of layout,
            // we need to exclude the height of statusbar when clamping in Y axis.
            displayMetrics = contextRef.getResources().getDisplayMetrics();
            // The bottom limit comes from the display height minus the status bar; screenHeight,
            // taken from the parent, is only logged.
            int agentViewableScreenHeight = displayMetrics.heightPixels - ScreenHelper.getStatusBarHeight(contextRef);
            int screenHeight = getScreenHeight() - ScreenHelper.getStatusBarHeight(contextRef);
            Log.i(TAG, "agent viewable screen height=" + agentViewableScreenHeight);
            Log.i(TAG, "screenHeight=" + screenHeight);
            Log.i(TAG, "window height=" + windowHeight);

            // For example, with parent width 1080, window width 400 and right margin 20, x is
            // capped at 660.
            x = Math.min(getScreenWidth() - windowWidth - rightClamp, x);
            // Applied after the top-left clamp, so when the window is taller than the available
            // space the result can fall below topClamp.
            y = Math.min(agentViewableScreenHeight - windowHeight - bottomClamp, y);

            return new Point(x, y);
        }

        public void clampScale(int newWidth, int newHeight, int[] size) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            int x = location[0];
            int y = location[1];


            int newRight = x + newWidth;
            int newBottom = y + newHeight;

            // Here the bottom limit uses the parent's height, not the display height that
            // clampPosition uses; for example, at y=300 with parent height 1920 and bottom margin
            // 0, a requested height of 2000 becomes 1620.
            int clampedRight = Math.min(newRight, getScreenWidth() - rightClamp);
            int clampedBottom = Math.min(newBottom, getScreenHeight() - bottomClamp);

            newWidth = clampedRight - x;
            newHeight = clampedBottom - y;

            size[0] = newWidth;
            size[1] = newHeight;
        }
    }
}
