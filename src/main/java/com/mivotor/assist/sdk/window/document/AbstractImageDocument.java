package com.mivotor.assist.sdk.window.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.aed.impl.AssistAEDListenerWrapper;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.overlay.AssistImageOverlay;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;

/**
 * Image document whose overlay is built by an AsyncTask. The task writes the overlay on the UI
 * thread in onPostExecute, and other threads read it through getOverlay(), so access goes through
 * lock.
 */
public abstract class AbstractImageDocument implements Document {

    /**
     * Guards overlay and documentListener, plus the listener and complete fields of each
     * ImageOverlay task.
     */
    private final Object lock = new Object();
    private final AssistSharedDocumentViewConstraints constraints;

    private Document.DocumentListener documentListener;
    private static final String TAG = AbstractImageDocument.class.getSimpleName();

    private AssistOverlay overlay;

    /**
     * Signals that the task has finished and overlay already holds its result.
     */
    interface CompletionListener {
        void complete();
    }

    /**
     * Template
     *
     * @param <E> generic type to handle different inputs
     */
    protected abstract class ImageOverlay<E> extends AsyncTask<E, Void, SharedImageData> {

        private final DisplayableSharedWindow window;
        private final AssistOverlayManager manager;
        private final Context context;
        private CompletionListener listener;
        /**
         * Set only after overlay is assigned. If setCompletionListener is called later, it fires
         * the listener at once instead of waiting.
         */
        private boolean complete = false;

        ImageOverlay(final DisplayableSharedWindow window, final AssistOverlayManager manager, final Context context) {
            this.window = window;
            this.manager = manager;
            this.context = context;
        }

        @Override
        public void onPostExecute(final SharedImageData imageData) {
            // Image windows use scale factor 1. This is set before either kind of overlay is
            // added.
            window.setChunkedImageScaleFactor(1);

            // Covers null bytes, where doInBackground returns null, and bytes BitmapFactory could
            // not decode, where the bitmap is null. Both cases show the error overlay.
            if (imageData == null || imageData.getImageBitmap() == null) {

                synchronized (lock) {
                    overlay = manager.addErrorOverlay(context.getResources().getString(ResourceHelper.getStringId(context, "image_error_message")), constraints);
                }
                if (AbstractImageDocument.this.documentListener != null) {
                    AbstractImageDocument.this.documentListener.error(overlay);
                }

            } else {
                synchronized (lock) {
                    overlay = manager.addImageOverlay(imageData, constraints);
                }

                if (AbstractImageDocument.this.documentListener != null) {
                    AbstractImageDocument.this.documentListener.success(overlay);
                }
            }

            // do this after setting overlay to the new one...
            synchronized (lock) {
                // Only the latest listener is kept. A listener set before completion fires here;
                // one set afterwards fires inside setCompletionListener. Either way update() sees
                // the new overlay.
                if (listener != null) {
                    listener.complete();
                }
                complete = true;
                Log.i(TAG, "complete is " + complete);
            }

        }


        /**
         * complete() runs while lock is held, so update() executes under the same lock.
         */
        public void setCompletionListener(CompletionListener listener) {
            synchronized (lock) {
                this.listener = listener;
                Log.i(TAG, "setCompletionListener complete is " + complete);
                if (complete) {
                    this.listener.complete();
                }
            }
        }

        /**
         * Called when a change is made to the overlay
         */
        public void update() {
            // AssistImageOverlay is sent as bytes, any other overlay through the view path. Both
            // send the full image.
            if (getOverlay() instanceof AssistImageOverlay) {
                window.linkWithOverlayAndSendImageBytes((AssistImageOverlay)getOverlay(), true);
            } else {
                window.linkWithOverlayAndSendImage(getOverlay(), true);
            }

        }

        @Override
        protected SharedImageData doInBackground(E... params) {

            // params are the arguments given to execute(). Subclasses pick the bytes out of them.
            byte[] imageBytes = getImageBytes(params);

            // need to override decode bitmap to get mime type, don't get directly otherwise
            if (imageBytes != null) {
                // decodeByteArray fills outMimeType in these options. It stays null when the
                // format is not recognised.
                BitmapFactory.Options options = new BitmapFactory.Options();
                final Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

                // image may be null here; onPostExecute treats that as an error.
                return new SharedImageData(image, imageBytes, options.outMimeType);
            }
            return null;
        }

        /**
         * Template method, down specialised. This is so the specialised class can decode the image according to its
         * content type
         *
         * @return byte[] of the image data
         */
        protected abstract byte[] getImageBytes(E... params);
    }

    @Override
    public void loading() {
    }

    /**
     * Handles displaying an error when there is a problem with the image,
     * e.g. cannot create Bitmap
     */
    public void handleError() {
        // Reports whatever overlay exists now. That is null if the image task has not finished.
        Log.e(TAG, "Handling error for image document");
        if (documentListener != null) {
            documentListener.error(overlay);
        }
    }

    @Override
    public void closeDocument(final boolean isLocal) {
        // Closing touches views, so it is posted to the main looper; callers may be on any thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // the overlay only exists once the image task has finished
                AssistOverlay currentOverlay = getOverlay();
                if (currentOverlay != null) {
                    currentOverlay.close(isLocal);
                }
            }
        });
    }

    private AssistOverlay getOverlay() {
        synchronized (lock) {
            return overlay;
        }
    }

    /**
     * Open the SharedWindow and display the Document when an Agent indicates
     * that they are ready to display the document data.
     *
     * @param imageTask    the task that will decode the image
     * @param imageOverlay the task whose overlay is sent once a participant joins
     * @param window       the Document's SharedWindow
     */
    public void openTopicAndDisplay(final AsyncTask<?, Void, SharedImageData> imageTask, final ImageOverlay<?> imageOverlay, final DisplayableSharedWindow window) {
        // Sending waits until a participant joins. Each join registers a new completion listener,
        // so every joiner gets the image once decoding is done.
        window.open(new AssistAEDListenerWrapper() {

            @Override
            public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
                Log.i(TAG, "IMG participant joined" + participant.getId());
                imageOverlay.setCompletionListener(new CompletionListener() {

                    @Override
                    public void complete() {
                        imageOverlay.update();

                    }
                });
            }

        });
    }

    @Override
    public void setDocumentListener(DocumentListener listener) {
        synchronized (this.lock) {
            this.documentListener = listener;
        }
    }

    public AbstractImageDocument(AssistSharedDocumentViewConstraints constraints) {
        this.constraints = constraints;
    }
}
