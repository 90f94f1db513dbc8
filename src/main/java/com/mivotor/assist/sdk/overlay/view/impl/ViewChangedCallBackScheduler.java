package com.mivotor.assist.sdk.overlay.view.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener;

/*
 * Throttles the onViewChange listener callback. A draw call schedules the callback 1 second in the future
 * unless one is already pending; the pending callback is then made with the most recently supplied view.
 * This avoids the listener being overloaded with screenshot requests when the view is changing rapidly
 * (for example when a user is scrolling through the view).
 */
public class ViewChangedCallBackScheduler {

    private static final int ON_VIEW_CHANGE_DELAY = 1000;
    private static final String TAG = ViewChangedCallBackScheduler.class.getSimpleName();
    private final AssistOnViewChangedListener listener;
    private final Object lock;
    private boolean scheduled;
    private Handler handler;
    private View screenShotView;

    ViewChangedCallBackScheduler(AssistOnViewChangedListener listener) {
        lock = new Object();
        scheduled = false;
        this.listener = listener;

        // Callbacks always run on the main thread, whichever thread calls scheduleScreenshot.
        handler = new Handler(Looper.getMainLooper());
    }

    public void scheduleScreenshot(View screenShotView ) {
        synchronized (lock) {
            this.screenShotView = screenShotView;

            // While a callback is pending only the view is swapped, so a burst of draws within
            // 1000 ms yields one callback with the latest view.
            if (!scheduled)
                postDelayViewChangedCallBack();
        }
    }

    private void postDelayViewChangedCallBack() {
    	
        Log.v(TAG, "scheduling callback to onViewChanged listener");

        Runnable callOnViewChangedTask = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    View screenShot = screenShotView;
                    if (listener != null && screenShot != null) {
                        listener.onViewChanged(screenShot);
                        // Cleared only after a delivered callback, under the lock, so the next
                        // draw can post again.
                        scheduled = false;
                    }
                }
            }
        };
        handler.postDelayed(callOnViewChangedTask, ON_VIEW_CHANGE_DELAY);
        // Only called while holding lock, so this write is guarded.
        scheduled = true;
    }
}
