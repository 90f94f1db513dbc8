package com.mivotor.assist.sdk.window.document;

import android.content.Context;

import com.mivotor.assist.sdk.window.DisplayableSharedWindow;

/**
 * Document loaded from raw bytes held in memory rather than from a connection.
 */
public interface DataUriDocument extends Document {

    /**
     * Take raw PDF data and loadDocument/render it within the Agent Visualization
     * This method may be called on a background thread.
     *
     * @param documentData raw byte data of the PDF
     * @param window       the SharedWindow to load the Document into
     * @param context      the Context in which the Document is to be displayed
     */
    void loadDocument(byte[] documentData, DisplayableSharedWindow window, Context context);

}
