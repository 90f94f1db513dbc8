/*
 * Fans out page events to a set of Java listeners. An instance is bound to a WebView as its
 * JavaScript interface, so page scripts call the annotated methods. Each of these logs the payload
 * and forwards it unchanged to every registered listener.
 */
package com.mivotor.assist.sdk.web.impl;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.mivotor.assist.sdk.web.WebViewInputElementsListener;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Receives and distributes Javascript events to registered listeners.
 */
public class WebViewInputElementsListenerStore implements WebViewInputElementsListener {
    private static final String TAG = WebViewInputElementsListenerStore.class.getSimpleName();

    /**
     * Copy-on-write, so listeners can be added or removed from other threads while the WebView's
     * bridge thread iterates. Each loop sees a snapshot, and adding the same listener twice keeps
     * only one entry.
     */
    private final Set<WebViewInputElementsListener> listeners = new CopyOnWriteArraySet<>();

    public WebViewInputElementsListenerStore() {
        Log.d(TAG, "creating: " + this);
    }

    public void addListener(WebViewInputElementsListener listener) {
        listeners.add(listener);
    }

    public void removeListener(WebViewInputElementsListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only methods carrying JavascriptInterface are callable from the page. WebView invokes them
     * on a background thread, not the UI thread, so listeners must switch threads themselves for
     * any view work.
     */
    @JavascriptInterface
    @Override
    public void onNewInputElements(String inputElementsJSON) {
        Log.d(TAG, "onNewInputElements: " + inputElementsJSON);

        for (WebViewInputElementsListener listener : listeners) {
            listener.onNewInputElements(inputElementsJSON);
        }
    }

    @JavascriptInterface
    @Override
    public void onInputElementClicked(String clickedElementJSON, int x, int y) {
        Log.d(TAG, "onInputElementClicked: " + clickedElementJSON);

        for (WebViewInputElementsListener listener : listeners) {
            listener.onInputElementClicked(clickedElementJSON, x, y);
        }
    }

    @JavascriptInterface
    @Override
    public void onInputElementChanged(String changedElementJSON) {
        Log.d(TAG, "onInputElementChanged: " + changedElementJSON);

        for (WebViewInputElementsListener listener : listeners) {
            listener.onInputElementChanged(changedElementJSON);
        }
    }

    @JavascriptInterface
    @Override
    public void onNoInputElements() {
        Log.d(TAG, "onNoInputElements()");

        for (WebViewInputElementsListener listener : listeners) {
            listener.onNoInputElements();
        }
    }

    /**
     * Not annotated, so page scripts cannot call it; the manager uses it when clearing.
     */
    public void removeAllListeners() {
        Log.d(TAG, "removeAllListeners():");
        listeners.clear();
    }

    @Override
    @JavascriptInterface
    public void onPageUnloaded() {
        Log.d(TAG, "onPageUnloaded()");
        for (WebViewInputElementsListener listener : listeners) {
            Log.v(TAG, "listener: " + listener);
            listener.onPageUnloaded();
        }
    }
}
