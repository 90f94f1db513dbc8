package com.mivotor.assist.sdk.window.document;

import android.content.Context;

import com.mivotor.assist.sdk.window.DisplayableSharedWindow;

import java.net.HttpURLConnection;

/**
 * Document read from an HttpURLConnection. loadDocument runs on a background thread, so blocking
 * reads are allowed there.
 */
public interface UrlDocument extends Document {

    /**
     * A valid HttpURLConnection that can be accessed and loaded onto a WebView
     * Will be called on the background thread
     *
     * @param httpConnection HTTP connection to load
     * @param window         The window to load the byte stream into
     * @param context        the context in which the byte stream is being loaded into
     */
    void loadDocument(HttpURLConnection httpConnection, DisplayableSharedWindow window, Context context);

}
