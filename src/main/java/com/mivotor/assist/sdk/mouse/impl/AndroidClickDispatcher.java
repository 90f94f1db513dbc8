package com.mivotor.assist.sdk.mouse.impl;

import android.graphics.Point;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.ScreenHelper;
import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.permissions.InteractiveStatusViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Replays an Agent mouse event as a touch on the current Activity's decor view. Non-interactive
 * views at that spot are disabled only for the length of the dispatch.
 */
public class AndroidClickDispatcher {

    private static final String TAG = AndroidClickDispatcher.class
            .getSimpleName();
    /**
     * Static, so it is shared by every instance. MOVE and UP events reuse the uptime of the last
     * MOUSE_DOWN. It stays 0 until the first down.
     */
    private static long downTime = 0;
    private AssistCore core;

    public AndroidClickDispatcher(AssistCore core) {
        this.core = core;
    }

    /**
     * Dispatches clicks to the Android application. Disables the non-interactive views at the mouse event coordinates,
     * dispatches the touch to the decor view and restores the view states back.
     * @return always true
     */
    public boolean dispatchClickToAndroidApp(final MouseEvent mouseEvent,
            final List<InteractiveStatusViewHolder> viewsAtTouchLocation) {

        final int x = mouseEvent.getX();
        final int y = mouseEvent.getY();

        Log.i(TAG, "Mouse event on application at " + x + ", " + y);

        // Read on the calling thread. The touch itself is sent later on the UI thread, so this
        // method returns before delivery.
        final ViewGroup rootContentView = (ViewGroup) core
                .getCurrentActivity().getWindow().getDecorView();
        core.getCurrentActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Disable all views at the coords then re-dispatch touch event back to Android
                List<View> disabledViews = disableNonInteractiveViews(viewsAtTouchLocation);

                if (mouseEvent.getType() == MouseEventType.MOUSE_DOWN) {
                    downTime = SystemClock.uptimeMillis();
                }

                // Agent coordinates are mapped through ScreenHelper's offset before the event is
                // built.
                Point offsetCoords = ScreenHelper.getOffsetCoordinates(
                        core.getCurrentActivity(), new Point(x, y));

                MotionEvent touchEvent = createMotionEvent(offsetCoords.x,
                        offsetCoords.y, mouseEvent.getType());
                Log.d(TAG, "dispatching touch at " + x + ", " + y);
                rootContentView.dispatchTouchEvent(touchEvent);
                // Recycled only after dispatch. The pooled event must not be touched afterwards.
                touchEvent.recycle();

                // Re-enabled in the same run, so the views are disabled only for this one touch.
                // Views the app had disabled stay disabled.
                for (View view : disabledViews) {
                    view.setEnabled(true);
                }
            }
        });

        return true;
    }

    /**
     * Only enabled views of holders flagged non-interactive are disabled; they are returned.
     * Holders with no view are skipped.
     */
    private List<View> disableNonInteractiveViews(
            List<InteractiveStatusViewHolder> interactiveStatusViewHolders) {

        List<View> disabledViews = new ArrayList<View>();
        for (InteractiveStatusViewHolder interactiveStatusViewHolder : interactiveStatusViewHolders) {
            View view = interactiveStatusViewHolder.getView();
            if (view != null) {
                // Only set interactive status if its not already interactive

                if (!interactiveStatusViewHolder.getInteractive() && view.isEnabled()) {
                    Log.v(TAG, " Setting view - false for view: "
                            + view );
                    view.setEnabled(false);
                    disabledViews.add(view);
                }
            }
        }
        return disabledViews;
    }

    private static MotionEvent createMotionEvent(int x, int y,
            MouseEventType type) {
        // Every MouseEventType has a case below, so -1 would remain only for a type with no case.
        int action = -1;

        switch (type) {
        case MOUSE_DOWN:
            action = MotionEvent.ACTION_DOWN;
            break;
        case MOUSE_UP:
            action = MotionEvent.ACTION_UP;
            break;
        case MOUSE_MOVE:
            action = MotionEvent.ACTION_MOVE;
            break;
        }

        long eventTime = SystemClock.uptimeMillis();

        // Uses the shared static down time. The last argument is the meta state, meaning no
        // modifier keys.
        return MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
    }

}
