package com.mivotor.assist.sdk.window.document;

import android.content.Context;

import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.impl.DocumentType;

/**
 * A shared document. Implementations report the overlay they display through DocumentListener.
 */
public interface Document {
    DocumentType getDocumentType();

    void loading();

    /**
     * Generic error that can be thrown when a method cannot load a particular document type
     * Will be called on a background thread
     *
     * @param window  the window to display an overlay on. Passed in for legacy reasons - @deprecated
     * @param context the context to get String resources from, passed in for legacy reasons. - @deprecated
     */
    void handleError(DisplayableSharedWindow window, Context context);

    /**
     * isLocal is passed unchanged to the overlay's close.
     */
    void closeDocument(boolean isLocal);

    void setDocumentListener(DocumentListener documentListener);


    /**
     * Receives the overlay that was shown. An error overlay may be null if none was created.
     */
    interface DocumentListener {

        void success(AssistOverlay overlay);

        void error(AssistOverlay overlay);

    }
}
