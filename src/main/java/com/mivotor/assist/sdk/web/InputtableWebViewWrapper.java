/*
 * Contract for a WebView holder that injects input-analysis scripts, forwards element listeners
 * for its WebView, and pushes updates into the page. It also carries a screen id and a click
 * manager.
 */
package com.mivotor.assist.sdk.web;

import android.webkit.WebView;

import com.mivotor.assist.sdk.mouse.impl.WebViewClickManager;

/**
 * Wraps a WebView to provide automatic Javascript injection for input element analysis. The WebView can be refreshed
 * to trigger a re-analysis for input elements.
 *
 * In addition, input events can be surfaced here.
 */
public interface InputtableWebViewWrapper {

    WebView getWebView();

    void setScreenId(int screenId);

    int getScreenId();

    void refresh();

    void update(String updatedDescriptors, String message);

    void addInputElementListener(WebViewInputElementsListener listener);

    void removeInputElementListener(WebViewInputElementsListener listener);

    WebViewClickManager getWebViewClickManager();

    /**
     * Clears the injected flag so that the next refresh injects the scripts again.
     */
    void resetJavascriptInjected();
}
