/*
 * Turns one agent's drag into WebView scrolling. WebViewClickManager creates one instance per
 * MOUSE_DOWN and passes it that down event first. The gesture's source id is therefore the agent
 * that pressed, and previousEvent is set before any move arrives. Each later move scrolls by the
 * distance from the previous event, clamped at the bottom of the content. MOUSE_UP is handed to
 * the wrapper.
 */
package com.mivotor.assist.sdk.mouse.impl;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.webkit.WebView;

import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.web.impl.InputtableWebViewWrapperImpl;

public class MouseGestureWebViewImpl implements MouseGesture {

    private static final String TAG = MouseGestureWebViewImpl.class.getSimpleName();
    private int gestureSourceId;
    private MouseEvent previousEvent;
    private InputtableWebViewWrapperImpl webViewWrapper;
    private Activity activity;

    public MouseGestureWebViewImpl(InputtableWebViewWrapperImpl webViewWrapper, int gestureSourceId, Activity activity) {
        this.webViewWrapper = webViewWrapper;
        this.gestureSourceId = gestureSourceId;
        this.activity = activity;
    }

    @Override
    public void handleMouseGesture(MouseEvent event) {
        Log.d(TAG, "handleMouseGesture " + event.getType());

        if (event.getSourceId() != gestureSourceId) {
            Log.d(TAG, "Ignoring " + event.getType() + " as source ID does not match gesture originator ID");
            return;
        }

        if (event.getType() == MouseEventType.MOUSE_MOVE) {
            handleMouseMove(event);
        } else if (event.getType() == MouseEventType.MOUSE_UP) {
            webViewWrapper.triggerMouseUp(event, activity);
        }

        // Stored after every accepted event, including MOUSE_DOWN, so each move's delta is
        // measured from the last event rather than from the press.
        previousEvent = event;
    }

    private void handleMouseMove(MouseEvent event) {
        final WebView webView = webViewWrapper.getWebView();

        final Point scrollBy = new Point();

        // Previous minus current: dragging up from y 300 to y 260 gives 40, which scrolls the
        // content 40 pixels down, as a finger drag would.
        scrollBy.x = previousEvent.getX() - event.getX();
        scrollBy.y = previousEvent.getY() - event.getY();

        webView.post(new Runnable() {
            @Override
            public void run() {
                int webviewScrollY = webView.getScrollY();
                int webViewContentHeight = (int) Math.floor(webView.getContentHeight() * webView.getScale());
                int webViewHeight = webView.getMeasuredHeight();
                // Content shorter than the view has nothing to scroll: the cutoff is then 0.
                int cutoff = Math.max(0, webViewContentHeight - webViewHeight);

                scrollWebView(webView, scrollBy, webviewScrollY, cutoff);
            }

            private void scrollWebView(WebView webView, Point scrollBy, int webviewScrollY, int cutoff) {
                // For example, content 2000 px tall at scale 1 in an 800 px view gives a cutoff of
                // 1200. At scrollY 1180, a delta of 40 would reach 1220, so the delta is cut to
                // 20.
                if (webviewScrollY + scrollBy.y > cutoff) {
                    // Clamp the Y scroll so the WebView does not scroll past the end of its content
                    scrollBy.y = cutoff - webviewScrollY;
                    webView.scrollBy(scrollBy.x, scrollBy.y);
                    Log.d(TAG, "hugh scrolled off Y axis clamping Y");
                } else {
                    webView.scrollBy(scrollBy.x, scrollBy.y);
                }
            }
        });
    }
}
