/*
 * Draggable overlay that can also be resized with a two-finger pinch. Its touch listener replaces
 * the base one through getPopupOnTouchListener. One finger drags as in the base class; once a
 * second finger goes down, each move scales width and height by the ratio of the new finger
 * spacing to the previous one and passes the result to resize, which clamps it to the parent. The
 * pinch ends on the next ACTION_UP or ACTION_DOWN.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;

public abstract class AssistDraggableResizeableOverlay extends AssistDraggableOverlay {

    public AssistDraggableResizeableOverlay(Context context,
                                            AssistSharedDocumentViewConstraints constraints, View parent) {
        // No start point is given, so the base constructor skips clamping and setting coordinates.
        this(context, constraints, parent, null);
    }

    public AssistDraggableResizeableOverlay(Context context,
                                            AssistSharedDocumentViewConstraints constraints, View parent, Point startCoords) {
        super(context, constraints, parent, startCoords);
    }

    @Override
    protected View.OnTouchListener getPopupOnTouchListener() {
        // The qualified name selects this class's own listener, not the base class's private one
        // with the same name.
        return new AssistDraggableResizeableOverlay.PopupWindowDragOnTouchListener();
    }

    private final class PopupWindowDragOnTouchListener implements View.OnTouchListener {
        private float mLastX;
        private float mLastY;
        private int mCurrentX = -1;
        private int mCurrentY = -1;

        /**
         * True from ACTION_POINTER_DOWN until the next ACTION_DOWN or ACTION_UP; while it is set,
         * moves resize the overlay instead of dragging it.
         */
        private boolean isPinching = false;
        private float lastPinchDistance = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN: {
                    isPinching = false;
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
                    isPinching = false;
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // A second finger switches to pinch mode and records the starting spacing as
                    // the baseline for scaling.
                    isPinching = true;
                    lastPinchDistance = spacing(event);
                    break;

                }
                case MotionEvent.ACTION_MOVE: {
                    if (isPinching) {
                        float newPinchDistance = spacing(event);
                        // spacing returns -1 when fewer than two pointers are down, so such moves
                        // are skipped instead of scaling by a negative ratio.
                        if (newPinchDistance >= 0) {
                            // For example, spacing going from 200 to 220 gives a scale of 1.1, so
                            // a 400x300 overlay asks for 440x330; the baseline then moves to 220,
                            // so scaling is incremental.
                            float scale = newPinchDistance / lastPinchDistance;
                            resize((int) (getWidth() * scale), (int) (getHeight() * scale), true);
                            lastPinchDistance = newPinchDistance;
                        }
                    } else {
                        mCurrentX += event.getRawX() - mLastX;
                        mCurrentY += event.getRawY() - mLastY;
                        mLastX = event.getRawX();
                        mLastY = event.getRawY();
                        move(mCurrentX, mCurrentY);
                    }
                    break;
                }

                default: {
                    break;
                }
            }

            return true;
        }

        private float spacing(MotionEvent event) {
            //  check if second pointer is down
            if (event.getPointerCount() > 1) {
                // Distance between pointers 0 and 1 in view-relative coordinates; for example, (0,
                // 0) and (30, 40) give 50.
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return (float) Math.sqrt(x * x + y * y);
            }
            return -1;
        }
    }
}
