package com.mivotor.assist.sdk.mouse.impl;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;
import com.mivotor.assist.sdk.web.impl.InputtableWebViewWrapperImpl;

/**
 * WebView Click Gestures can be a complicated sequence. For example a mouse down can trigger a web browser to draw a shadow box
 * to show the item under the shadow has focus. However if the mouse moves it will decide to scroll instead. Both of these can end up on a link
 * for example.
 * Therefore each MouseDown starts a new instance of MouseGesture.
 */
public class WebViewClickManager implements OnMouseEventListener {

    private static final String TAG = WebViewClickManager.class.getSimpleName();
    private final InputtableWebViewWrapperImpl webviewWrapper;
    private final Activity activity;
    private final Object lock = new Object();
    private MouseGesture currentGesture;
    private String webViewVersionName;
    private int webViewMajorNumber;

    public WebViewClickManager(InputtableWebViewWrapperImpl webviewWrapper, Activity activity) {
        this.webviewWrapper = webviewWrapper;
        this.activity = activity;
        setupWebViewVersion(activity);
    }

    /**
     * Reads the major version of the system WebView package, so "48.0.2564.106" gives 48. It stays
     * 0 if the package is missing or the name has no dot.
     */
    private void setupWebViewVersion(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo("com.google.android.webview", 0);
            Log.d(TAG, "version name: " + pi.versionName);
            webViewVersionName = pi.versionName;
            if (webViewVersionName != null) {
                int endOfMajorVersionIndex = webViewVersionName.indexOf(".");
                if (endOfMajorVersionIndex != -1) {
                    String majorVersionNumber = webViewVersionName.substring(0, endOfMajorVersionIndex);
                    webViewMajorNumber = Integer.parseInt(majorVersionNumber);
                    Log.d(TAG, "webViewMajorNumber: " + webViewMajorNumber);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Android System WebView is not found");
        }
    }

    @Override
    public boolean onMouseEvent(MouseEvent event) {
        Log.d(TAG, "onMouseEvent() - ENTRY " + event.getType());

        // False here makes the caller pass the click to the Android app instead.
        if (webViewMajorNumber == 48) {
            Log.v(TAG, "Disabling inline form editing - as its broken in webView 48 only. WebView version is: " + webViewVersionName);
            return false;
        }
        // Replacing a gesture and feeding it share one lock, so events from different threads
        // cannot interleave.
        synchronized(lock) {
            // Each MOUSE_DOWN starts a fresh gesture owned by that event's Agent and discards the
            // previous one.
            if (event.getType() == MouseEventType.MOUSE_DOWN) {
                currentGesture = new MouseGestureWebViewImpl(webviewWrapper, event.getSourceId(), activity);
                currentGesture.handleMouseGesture(event);
            } else if (currentGesture != null) {
                currentGesture.handleMouseGesture(event);
            } else {
                // A move or up with no preceding down is dropped but still reported as handled.
                Log.d(TAG, "ignoring mouse " + event.getType());
            }
        }
        return true;
    }
}
