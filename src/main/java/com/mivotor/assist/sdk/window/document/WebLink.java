/*
 * Shows a web page as a shared document; the page is loaded into a web overlay, not downloaded
 * here. When the window opens, a main-thread runnable creates the overlay, links it to the window,
 * watches it for view changes and loads the URL. It then reports success to the document listener,
 * or error when there is no URL. The overlay field is shared by that runnable, participant-join
 * handling and closeDocument, and is read and written under lock.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.overlay.AssistInteractiveOverlay;
import com.mivotor.assist.sdk.overlay.AssistWebOverlay;
import com.mivotor.assist.sdk.overlay.impl.OverlayViewChangedMonitor;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.impl.DocumentType;

import java.net.HttpURLConnection;

public class WebLink implements UrlDocument {

    /**
     * Passed to the view-change monitor, and set as the chunked image scale in onOpened.
     */
    public static final int WEB_LINK_SCALE_FACTOR = 2;

    private final AssistOverlayManager manager;

    private final AssistSharedDocumentViewConstraints constraints;

    /**
     * Guards overlay and documentListener, which both the main-thread runnables and the public
     * methods touch.
     */
    private final Object lock = new Object();

    private AssistInteractiveOverlay overlay;

    private DocumentListener documentListener;

    public WebLink(final AssistOverlayManager manager, final AssistSharedDocumentViewConstraints constraints) {
        this.manager = manager;
        this.constraints = constraints;
    }


    public void loading() {
    }

    /**
     * Only the connection's URL is used; the connection is not opened here. A null connection
     * leads to the error path.
     */
    public void loadDocument(HttpURLConnection urlConn, DisplayableSharedWindow window, Context mainContext) {
        String url = null;
        if (urlConn != null) {
            url = urlConn.getURL().toString();
        }
        loadDocument(window, mainContext, url);
    }

    private void loadDocument(DisplayableSharedWindow window, Context mainContext, final String fullUrl) {
        window.open(new OverlayViewSendingAssistAEDListener() {
            public void onOpened(final SharedWindow window) {
                // The overlay and its web view are Android views, so they are created on the main
                // looper rather than on the thread that delivers onOpened.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        AssistInteractiveOverlay webOverlay;

                        // The new overlay is stored under the lock and copied to a local, so the
                        // rest of the runnable works on one reference.
                        synchronized (lock) {
                            overlay = manager.addWebOverlay(constraints);
                            webOverlay = overlay;
                        }

                        // The scale is set before the window is linked with the overlay and sends
                        // its image.
                        window.setChunkedImageScaleFactor(WEB_LINK_SCALE_FACTOR);

                        ((DisplayableSharedWindow) window).linkWithOverlayAndSendImage(webOverlay, false);

                        webOverlay.setOnViewChangedListener(new OverlayViewChangedMonitor(window, manager,
                                                                                     WEB_LINK_SCALE_FACTOR));

                        // A null URL comes from handleError or a null connection; the overlay is
                        // still shown and linked, but the listener is told error. The listener
                        // must already have been set with setDocumentListener when this runs. The
                        // cast relies on addWebOverlay returning an AssistWebOverlay.
                        if(fullUrl != null) {
                            ((AssistWebOverlay) webOverlay).getWebView().loadUrl(fullUrl);
                            getDocumentListener().success(overlay);
                        }
                        else {
                            getDocumentListener().error(overlay);
                        }
                    }
                });
            }   
            
            public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AssistInteractiveOverlay webOverlay;

                        synchronized (lock) {
                            webOverlay = overlay;
                        }

                        // A participant who joins before the onOpened runnable has set the
                        // overlay, or after the overlay stops showing, is ignored here.
                        if (webOverlay != null && webOverlay.isShowing()) {
                            participantHasJoined(webOverlay, window);
                        }
                    }
                });
            }
        });
    }

    public DocumentType getDocumentType() {
        return DocumentType.WEB_LINK;
    }

	/**
	 * overlay is set only after the window's onOpened runnable has run; before that there is
	 * nothing to close.
	 */
	public void closeDocument(boolean local) {
		// Uses the same lock as the overlay assignment in onOpened, so a close either sees the new
		// overlay or runs before it exists.
		synchronized(lock) {
            if (overlay != null) {
                overlay.close(local);
            }
        }
	}

	public void handleError(DisplayableSharedWindow window, Context context) {
		// Opens a window as for a normal link, but with no URL, so the opened overlay is reported
		// as an error.
		loadDocument(window, context, null);
	}

    public void setDocumentListener(DocumentListener documentListener) {
        synchronized (lock) {
            this.documentListener = documentListener;
        }
    }

    private DocumentListener getDocumentListener() {
        synchronized (lock) {
            return documentListener;
        }
    }
}
