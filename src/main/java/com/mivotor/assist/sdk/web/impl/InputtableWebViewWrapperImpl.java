/*
 * Drives input-element analysis in one WebView. refresh runs on the main thread and, once per page
 * URL, injects two asset scripts and calls getInputElementsWhenLoaded; a lock-protected flag
 * guards this, and resetJavascriptInjected clears it. Results come back through the store that
 * WebViewInputElementsListenerManager binds to the same WebView, and listeners added here are
 * forwarded to that manager. update and triggerMouseUp call the page functions updateElements and
 * simulateMouseEvent by name.
 */
package com.mivotor.assist.sdk.web.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.mivotor.assist.sdk.core.ScreenHelper;
import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.impl.WebViewClickManager;
import com.mivotor.assist.sdk.web.InputtableWebViewWrapper;
import com.mivotor.assist.sdk.web.WebViewInputElementsListener;
import com.mivotor.assist.sdk.web.WebViewInputElementsListenerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Wraps a WebView to provide automatic Javascript injection for input element
 * analysis. The WebView can be refreshed to trigger a re-analysis for input
 * elements.
 *
 * In addition, input events can be surfaced here.
 */
public class InputtableWebViewWrapperImpl implements InputtableWebViewWrapper {
    private static final String TAG = InputtableWebViewWrapperImpl.class.getSimpleName();

    /**
     * Template whose %s receives the Base64 script; the page decodes it with atob and appends it
     * to head as a script element. Base64 output uses only letters, digits, +, / and =, so any
     * file content fits inside the single-quoted literal without escaping.
     */
    private static final String JAVASCRIPT_INJECTOR = "javascript:(function() {" +
            "var parent = document.getElementsByTagName('head').item(0);" +
            "var script = document.createElement('script');" +
            "script.type = 'text/javascript';" +
            // Tell the browser to BASE64-decode the string into your script !!!
            "script.innerHTML = window.atob('%s');" +
            "parent.appendChild(script)})()";

    private WebView webView;

    private WebViewInputElementsListenerManager listenerManager;

    private WebViewClickManager clickManager;

    private String lastUrl;

    /**
     * Guarded by lock, because resetJavascriptInjected may run on any thread while refresh's
     * runnable reads and sets the flag on the main thread.
     */
    private boolean javascriptInjected = false;

    private AtomicInteger screenId = new AtomicInteger();

    private final Object lock = new Object();

    private boolean jsCallBackReceived = false;


    public InputtableWebViewWrapperImpl(WebView webView,
                                        WebViewInputElementsListenerManager listenerManager,
                                        Activity activity) {
        this.webView = webView;
        this.listenerManager = listenerManager;
        this.clickManager = new WebViewClickManager(this, activity);

    }

    @Override
    public void resetJavascriptInjected() {
        synchronized (lock) {
            javascriptInjected = false;
        }
    }

    public void jsCallBackReceived(boolean callBack){
        this.jsCallBackReceived = callBack;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void refresh() {

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Injection happens when the flag is clear, on the first run, or when the URL
                    // differs from the last injected one. For example, navigating from page A to
                    // page B reinjects, while a second refresh on B does nothing.
                    if (!javascriptInjected || lastUrl == null || !webView.getUrl().equals(lastUrl)) {
                        javascriptInjected = true;

                        // Scripts are injected before the analysis call so that the functions it
                        // needs exist. lastUrl is recorded only afterwards.
                        injectJavascript();

                        triggerGetInputElements();

                        lastUrl = webView.getUrl();
                    }

                }
            }
        });
    }

    /**
     * Initialised with the other fields before the constructor body runs, so it is ready for any
     * refresh or update call.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public void update(String updatedDescriptors, final String message) {

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // message is inserted verbatim as the call's argument, so it must already be a
                // valid JavaScript expression such as a JSON literal.
                webView.evaluateJavascript("javascript:updateElements(" + message + ")", null);
            }
        });
    }

    @Override
    public void addInputElementListener(WebViewInputElementsListener listener) {
        listenerManager.addListenerForWebView(webView, listener);
    }

    @Override
    public void removeInputElementListener(WebViewInputElementsListener listener) {
        listenerManager.removeListenerForWebView(webView, listener);
    }

    /**
     * Loads all Javascript that we require for input element analysis into the WebView.
     */
    private void injectJavascript() {
        Log.d(TAG, "injectJavascript() - ENTRY");
        injectScriptFile(webView, "js/assist-input-manager.js");
        injectScriptFile(webView, "js/inputWrapper.js");
    }

    /**
     * Uses the given WebView to inject the Javascript file contained in the given assetsPath into it.
     *
     * @param view       The WebView instance into which to inject the Javascript.
     * @param assetsPath A String identifying the location of the Javascript file within the application.
     */
    private void injectScriptFile(WebView view, String assetsPath) {

        // try-with-resources closes the stream. A missing asset or a read failure is logged and
        // that script is skipped, while the other call in injectJavascript still runs.
        try (InputStream input = view.getContext().getAssets().open(assetsPath)) {
            ByteArrayOutputStream buffer = getBytes(input);

            // Surface the .js file name as a JS debugger //# sourceURL entry so that
            // each sourced script is identifiable in, e.g., Chrome devtools
            buffer.write("\n//# sourceURL=".concat(assetsPath).getBytes());
            byte[] bytes = buffer.toByteArray();
            // NO_WRAP keeps the encoding on one line, which the single-line JavaScript string
            // literal requires.
            String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);

            view.evaluateJavascript(String.format(JAVASCRIPT_INJECTOR, encoded), null);
        } catch (IOException e) {
            Log.e(TAG, "Failed to load javascript from web view.", e);
        }
    }

    /**
     * Obtains a ByteArrayOutputStream from an InputStream.
     *
     * @return The ByteArrayOutputStream matching the given InputStream.
     */
    private ByteArrayOutputStream getBytes(InputStream is) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        // Copies the stream in 1024-byte chunks until end of stream; an empty asset yields an
        // empty buffer.
        while ((len = is.read(buffer, 0, buffer.length)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        byteBuffer.flush();

        return byteBuffer;
    }

    /**
     * Runs Javascript in the contained WebView to trigger an analysis for
     * input elements.
     */
    private void triggerGetInputElements() {
        Log.v(TAG, "triggerGetInputElements()");
        webView.loadUrl("javascript:getInputElementsWhenLoaded()");
    }

    public void triggerMouseUp(final MouseEvent event, final Context context) {

        // Coordinate conversion happens on the calling thread, but the page call is posted to the
        // WebView so that its width and height are read on the UI thread.
        final Point convertedCoordinates = createCoordinatesForWebView(event.getX(), event.getY(), context);

        Log.d(TAG, "triggerMouseUp(" + convertedCoordinates.x + ", " + convertedCoordinates.y + ")");

        webView.post(new Runnable() {
            @Override
            public void run() {
                int webViewWidth = webView.getWidth();
                int webViewHeight = webView.getHeight();

                webView.loadUrl("javascript:simulateMouseEvent(" + convertedCoordinates.x + ", " + convertedCoordinates.y + ", " + webViewWidth + ", " + webViewHeight + ", " + event.getSourceId() + ")");
            }
        });
    }

    private Point createCoordinatesForWebView(int x, int y, Context context) {

        int[] location = new int[2];

        webView.getLocationOnScreen(location);

        // Worked example: with the WebView at screen position (0, 200), a status bar of 60 and an
        // event at (100, 500), the result is (100, 500 - (200 - 60)) = (100, 360). x is simply
        // offset by the view's left edge.
        int webviewX = x - location[0];
        int webviewY = y - (location[1] - ScreenHelper.getStatusBarHeight(context));

        return new Point(webviewX, webviewY);
    }

    @Override
    public WebViewClickManager getWebViewClickManager() {
        return clickManager;
    }

    @Override
    public void setScreenId(int screenId) {
        // The AtomicInteger lets the id be set and read from different threads without taking the
        // lock.
        this.screenId.set(screenId);
    }

    @Override
    public int getScreenId() {
        return screenId.get();
    }

}
