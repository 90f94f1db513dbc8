/*
 * Process-wide registry that maps each WebView to one listener store. addSupportedWebView must run
 * first for a WebView: it creates the store and exposes it to page scripts as the JavaScript
 * object inputElementsCallback. Listeners can then be added or removed per WebView, and the clear
 * methods either empty the stores or drop the whole map.
 */
package com.mivotor.assist.sdk.web;

import android.util.Log;
import android.webkit.WebView;

import com.mivotor.assist.sdk.web.impl.WebViewInputElementsListenerStore;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Used for binding input events into the application layer.
 */
public class WebViewInputElementsListenerManager {
    private static final String TAG = WebViewInputElementsListenerManager.class.getSimpleName();

    private static WebViewInputElementsListenerManager INSTANCE;

    private ConcurrentHashMap<WebView, WebViewInputElementsListenerStore> currentWebViewListeners = new ConcurrentHashMap<>();

    /**
     * The instance is created lazily on the first call and then lives for the rest of the process.
     */
    public static WebViewInputElementsListenerManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new WebViewInputElementsListenerManager();
        }

        return INSTANCE;
    }

    public void addSupportedWebView(WebView webView) {
        Log.d(TAG, "addSupportedWebView()");

        WebViewInputElementsListenerStore listenerStore = currentWebViewListeners.get(webView);
        // A store is created and bound only once per WebView, so calling this again keeps the
        // existing listeners and does not register a second interface.
        if (listenerStore == null) {
            listenerStore = new WebViewInputElementsListenerStore();
            webView.addJavascriptInterface(listenerStore, "inputElementsCallback");
        }

        currentWebViewListeners.put(webView, listenerStore);
    }

    public void clearWebViewsAndListeners() {
        clearWebViewListeners();
        // Listeners are emptied before the map is dropped, so any store still bound in a page
        // stops forwarding events.
        currentWebViewListeners.clear();
    }

    public void clearWebViewListeners() {
        for (WebViewInputElementsListenerStore store : currentWebViewListeners.values()) {
            store.removeAllListeners();
        }
    }

    public void addListenerForWebView(WebView webView, WebViewInputElementsListener listener) {
        Log.v(TAG, "addListenerForWebView: webview:" + webView);

        WebViewInputElementsListenerStore elementsListenerStore = currentWebViewListeners.get(webView);

        // A listener for a WebView not yet added through addSupportedWebView is dropped, with only
        // an error log.
        if (elementsListenerStore != null) {
            currentWebViewListeners.get(webView).addListener(listener);
        } else {
            Log.e(TAG, "Could not add listener - WebView not known by handler");
        }
    }

    public void removeListenerForWebView(WebView webView, WebViewInputElementsListener listener) {
        WebViewInputElementsListenerStore elementsListenerStore = currentWebViewListeners.get(webView);

        if (elementsListenerStore != null) {
            elementsListenerStore.removeListener(listener);
        } else {
            Log.d(TAG, "Could not remove WebViewInputElementsListener - Webview is not known by handler");
        }
    }

}
