/*
 * A WebView that remembers the latest touch action and, after each frame it draws, hands the
 * screenshot root view to a ViewChangedCallBackScheduler, which delays and batches calls to the
 * view-changed listener. Both setOnViewChangedListener and setViewScreenShotRoot must have been
 * called before a draw schedules anything, and frames drawn mid-gesture schedule nothing.
 */
package com.mivotor.assist.sdk.overlay.view.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener;

public class AssistSharedWebView extends WebView {

    /**
     * Starts at -1, meaning no touch seen yet; onDraw compares it with ACTION_UP and
     * ACTION_CANCEL.
     */
    private int lastAction;
    private AssistOnViewChangedListener listener;
    private ViewChangedCallBackScheduler scheduler;

    private View screenShotRootView;

    public AssistSharedWebView(Context context) {
        super(context);
        lastAction = -1;
    }

    public AssistSharedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lastAction = -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        lastAction = event.getAction();
        return super.onTouchEvent(event);
    }

    public void setOnViewChangedListener(AssistOnViewChangedListener listener) {
        this.listener = listener;
        // Each listener gets a new scheduler; a callback already posted by the previous scheduler
        // still goes to the previous listener.
        scheduler = new ViewChangedCallBackScheduler(listener);
    }

    public void setViewScreenShotRoot(View screenShotRootView) {
        this.screenShotRootView = screenShotRootView;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Schedules only when no touch has been seen or the last one ended with ACTION_UP or
        // ACTION_CANCEL; scheduler is always set when listener is.
        if (listener != null &&
                (lastAction == -1 || lastAction == MotionEvent.ACTION_UP || lastAction == MotionEvent.ACTION_CANCEL) &&
                screenShotRootView != null) {
            scheduler.scheduleScreenshot(screenShotRootView);
        }
    }
}
