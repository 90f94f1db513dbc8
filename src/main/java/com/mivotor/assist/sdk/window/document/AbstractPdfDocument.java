package com.mivotor.assist.sdk.window.document;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.overlay.impl.AssistDocumentOverlay;
import com.mivotor.assist.sdk.overlay.impl.OverlayViewChangedMonitor;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.impl.DocumentType;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Abstract base class for all PDF document sharing classes
 *
 */
public abstract class AbstractPdfDocument implements Document {

    /**
     * Shared base for PDF documents. The PDF travels as base64 and is drawn in an
     * AssistDocumentOverlay.
     */
    private static final String TAG = AbstractPdfDocument.class.getSimpleName();

    /**
     * Atomic because the listener may be set from any thread while the main thread reads it.
     */
    private AtomicReference<DocumentListener> documentListener = new AtomicReference<DocumentListener>(null);

    private final AssistOverlayManager manager;

    /**
     * Replaced by every createOverlay call, so it always refers to the most recently created
     * overlay.
     */
    private AssistDocumentOverlay docOverlay;

    /**
     * The same factor goes to the window and to OverlayViewChangedMonitor, so both scale
     * coordinates alike.
     */
    private static final int PDF_SCALE_FACTOR = 2;

    private final AssistSharedDocumentViewConstraints constraints;

    /**
     * Take the raw byte version of PDF and convert to base64
     * encoded string
     *
     * @param inputData input byte array to be converted into base 64
     * @return the encoded base64
     */
    protected String getAsBase64(byte[] inputData) {
        // NO_WRAP leaves out line breaks, so the whole PDF becomes one continuous base64 string.
        return new String(Base64.encode(inputData, Base64.NO_WRAP));
    }


    /**
     * Handles displaying an error when there is a problem with the Document, for
     * example, a protected PDF
     *
     * @param context the current context - @deprecated
     * @param window  the window to display the overlay on - @deprecated
     */
    @Override
    public void handleError(final DisplayableSharedWindow window,
                            final Context context) {
        Log.e(TAG, "Handling error for pdf document");
        // Acts only if no overlay has been created yet; otherwise nothing is done.
        if (getOverlay() == null) {

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener gets this overlay, and displayWindow shows the error in it once
                    // the window opens.
                    AssistOverlay overlay = createOverlay();
                    // A null dataURI is fine here because success false never calls displayData.
                    openWindow(window, null, false);
                    if (documentListener.get() != null) {
                        documentListener.get().error(overlay);
                    }

                }
            });
        }
    }

    @Override
    public void setDocumentListener(DocumentListener listener) {
        documentListener.set(listener);
    }

    private AssistDocumentOverlay createOverlay() {
        docOverlay = manager.addDocumentOverlay(constraints);
        return docOverlay;
    }

    @Override
    public void closeDocument(final boolean isLocal) {
        // Null means no overlay was ever created, and nothing is closed.
        if (docOverlay != null) {

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    docOverlay.close(isLocal);
                }
            });

        }

    }

    @Override
    public void loading() {

    }

    /**
     * Success path: the overlay displays dataURI.
     */
    protected void openWindow(final SharedWindow window, final String dataURI) {
        openWindow(window, dataURI, true);
    }

    protected void openWindow(final SharedWindow window, final String dataURI,
                              final boolean success) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // Both callbacks post to the main handler, since overlay views may only be touched on the
        // UI thread.
        window.open(new OverlayViewSendingAssistAEDListener() {
            @Override
            public void onOpened(final SharedWindow openedWindow) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayWindow(openedWindow, dataURI, success);
                    }
                });
            }

            @Override
            public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {

                // Must run onUI thread otherwise error thrown
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // get latest overlay (only if there's one to get), may have
                        // been replaced after the SW was opened
                        final AssistDocumentOverlay overlay = getOverlay();
                        if (overlay != null)
                            participantHasJoined(overlay, window);
                    }
                });
            }

        });
    }


    /**
     * Runs on the main thread after open. It creates a fresh overlay on success; on failure it
     * uses the one handleError created.
     */
    private void displayWindow(SharedWindow window, String dataURI,
                               boolean success) {
        // Set before the overlay is created and linked, so the first image sent already uses
        // factor 2.
        window.setChunkedImageScaleFactor(PDF_SCALE_FACTOR);
        final AssistDocumentOverlay overlay = success ? createOverlay() : getOverlay();
        Log.i(TAG, "Attempting to display pdf document");
        if (success) {
            overlay.displayData(dataURI);
            if (documentListener.get() != null)
                documentListener.get().success(overlay);

        } else {
            // On failure the overlay shows an error, and the listener's success is not called.
            overlay.displayError();
        }

        ((DisplayableSharedWindow)window).linkWithOverlayAndSendImage(getOverlay(), true);

        // ensure that SW uses PDF_SCALE_FACTOR
        getOverlay().setOnViewChangedListener(
                new OverlayViewChangedMonitor(window, manager,
                        PDF_SCALE_FACTOR));
    }

    public AbstractPdfDocument(AssistOverlayManager manager, AssistSharedDocumentViewConstraints constraints) {
        this.manager = manager;
        this.constraints = constraints;
    }

    protected AssistDocumentOverlay getOverlay() {
        return docOverlay;
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.PDF;
    }

}
