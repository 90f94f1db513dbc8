/*
 * Overlay backed by a WebView that exposes that view and can display an error.
 */
package com.mivotor.assist.sdk.overlay;

import android.webkit.WebView;

public interface AssistWebOverlay extends AssistOverlay {

    WebView getWebView();

    void displayError();
}
