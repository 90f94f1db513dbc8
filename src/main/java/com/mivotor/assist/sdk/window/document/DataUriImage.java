/*
 * Shows raw image bytes in a shared window. A task decodes the bytes off the main thread into
 * either an image overlay or an error overlay. Once an agent joins the window's topic, the
 * finished overlay is sent to them.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;
import android.os.AsyncTask;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.impl.DocumentType;

/**
 * Send raw Image to Side B and display it
 *
 */
public class DataUriImage extends AbstractImageDocument implements DataUriDocument {

    public static final String[] CONTENT_TYPES = new String[]{"image/jpeg", "image/png", "image/gif"};

    private final AssistOverlayManager manager;


    public DataUriImage(AssistOverlayManager manager, AssistSharedDocumentViewConstraints constraints) {
        super(constraints);
        this.manager = manager;
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.IMAGE;
    }

    @Override
    public void loadDocument(byte[] documentData, DisplayableSharedWindow window, Context context) {

        // images should be rendered via a SW
        ImageOverlayBytes imageOverlay = new ImageOverlayBytes(window, manager, context);
        initiateOverlay(imageOverlay, documentData, window);
    }

    private void initiateOverlay(ImageOverlayBytes imageOverlay, byte[] documentData, DisplayableSharedWindow window) {
        // The task starts before the window opens. The completion listener set on participant join
        // sends the overlay right away if decoding has finished, or later when it does.
        AsyncTask<?, Void, SharedImageData> imageTask = imageOverlay.execute(documentData);
        super.openTopicAndDisplay(imageTask, imageOverlay, window);
    }

    @Override
    public void handleError(DisplayableSharedWindow window, Context context) {

        // images should be rendered via a SW
        ImageOverlayBytes imageOverlay = new ImageOverlayBytes(window, manager, context);
        // Null bytes make doInBackground return null, so onPostExecute adds the error overlay and
        // reports error to the document listener, reusing the normal path.
        initiateOverlay(imageOverlay, null, window);
    }

    private class ImageOverlayBytes extends ImageOverlay<byte[]> {

        private ImageOverlayBytes(DisplayableSharedWindow window, AssistOverlayManager manager, Context context) {
            super(window, manager, context);
        }

        @Override
        protected byte[] getImageBytes(byte[]... params) {

            // Only the first argument is read; initiateOverlay always passes exactly one array,
            // possibly null.
            return params[0];
        }

    }


}
