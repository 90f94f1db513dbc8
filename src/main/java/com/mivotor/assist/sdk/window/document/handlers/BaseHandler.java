/*
 * Common base for document handlers bound to one topic. It builds document windows for that topic.
 * It asks permission to show a pushed document, either through the configured auth handler or
 * through a default accept/reject dialog. It connects a document's success and error outcomes to
 * the shared item's topic reports and to the application's listeners. Application callbacks run on
 * a cached thread pool, not on the calling thread, while dialogs are built and shown on the UI
 * thread.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentAuthEvent;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentReceivedListener;
import com.mivotor.assist.sdk.core.AssistBaseSharedDocumentListener;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistSharedDocument;
import com.mivotor.assist.sdk.core.AssistSharedDocumentClosedSource;
import com.mivotor.assist.sdk.core.AssistSharedDocumentListener;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.overlay.OverlayListener;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.document.Document;
import com.mivotor.assist.sdk.window.document.api.CloseableSharedDocument;
import com.mivotor.assist.sdk.window.document.api.ClosedSharedDocument;
import com.mivotor.assist.sdk.window.document.api.SharedDocumentClosedEvent;
import com.mivotor.assist.sdk.window.impl.DocumentType;
import com.mivotor.assist.sdk.window.impl.SharedWindowBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class BaseHandler {

    private static final String TAG = BaseHandler.class.getSimpleName();
	
	private final PushDocumentHandler.TopicData topicData;

	private final AssistCore core;

    private final AssistConfig assistConfig;

    /**
     * Runs each application callback (auth handler, opened, received, error, closed) off the
     * caller's thread. A cached pool adds threads as needed and reuses idle ones.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    
    BaseHandler(final AssistCore core, final AssistConfig assistConfig, final PushDocumentHandler.TopicData topicData) {
        this.core = core;
        this.assistConfig = assistConfig;
		this.topicData = topicData;
    }

    protected AssistCore getCore() {
        return core;
    }

    protected PushDocumentHandler.TopicData getTopicData() {
        return topicData;
    }

    protected AssistConfig getConfig(){
        return assistConfig;
    }

    /**
     * Every document window is closeable, displayable and movable; only resizability depends on
     * the document type. The cast relies on the builder producing a DisplayableSharedWindow when
     * displayable is set.
     */
    protected DisplayableSharedWindow getNewDocumentWindow(final DocumentType documentType, final Integer sharedItemId) {
        SharedWindowBuilder builder = new SharedWindowBuilder();
        builder
            .setCloseable(true)
            .setDisplayable(true)
            .setMoveable(true)
            .setResizeable(documentType.isResizeable())
            .setSharedItemId(sharedItemId);
            
        return (DisplayableSharedWindow) builder.create(topicData.getTopic(), core,
                assistConfig);
    }

    protected void handleSharedDocumentAuthDefault(final DialogInterface.OnClickListener accept,
        final DialogInterface.OnClickListener reject) {
        Log.i(TAG, "handleSharedDocumentAuthDefault");

        // The dialog must be created and shown on the UI thread of the current activity, so this
        // needs a current activity to exist.
        getCore().getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                createAcceptRejectDocumentDialog(accept, reject).show();
            }
        });
    }

    protected void handleSharedDocumentAuthOverride(final AssistSharedDocumentAuthEvent event) {
        // The application's auth handler runs on the pool, so it may block or answer later. The
        // event it receives carries the accept and reject actions.
        executorService.execute(new Runnable() {
            public void run() {
                getConfig().getSharedDocumentAuthHandler().handleSharedDocumentAuth(event);
            }
        });
    }

    private OverlayListener getOverlayListener(final AssistBaseSharedDocumentListener listener,
        final SharedItem sharedItem) {
        return new SharedDocumentClosedListener() {

            public void onOverlayClosed(final boolean local) {
                if (listener != null) {
                    executorService.execute(new Runnable() {
                        public void run() {
                            AssistSharedDocumentClosedSource source;

                            // The source is chosen in order: END_SUPPORT whenever the application
                            // is stopping, even for a local close; else CONSUMER for a local
                            // close; else AGENT. For example, local=false while the application is
                            // not stopping gives AGENT.
                            if (getCore().isApplicationStopping()) {
                                source = AssistSharedDocumentClosedSource.END_SUPPORT;
                            }
                            else if (local) {
                                source = AssistSharedDocumentClosedSource.CONSUMER;
                            }
                            else {
                                source = AssistSharedDocumentClosedSource.AGENT;
                            }

                            // The event wraps a ClosedSharedDocument, so a listener that calls
                            // close on it gets IllegalStateException.
                            SharedDocumentClosedEvent event
                                = new SharedDocumentClosedEvent(new ClosedSharedDocument(sharedItem), source);
                            listener.onDocumentClosed(event);
                        }
                    });
                }
            }
        };
    }

    protected void setupDocumentListener(final Document document, final SharedItem sharedItem,
        final AssistBaseSharedDocumentListener listener) {
        // One overlay listener and one CloseableSharedDocument are made here and shared by both
        // outcomes. The application receives that same object in onError, onOpened or
        // onDocumentReceived.
        final OverlayListener overlayListener = getOverlayListener(listener, sharedItem);

        final AssistSharedDocument apiDocumentEvent = new CloseableSharedDocument(document, sharedItem);

        document.setDocumentListener(new Document.DocumentListener() {
            public void error(final AssistOverlay overlay) {
                // The outcome is reported on the topic first, whether or not an application
                // listener exists. The overlay close listener is added only when one does.
                sharedItem.error(getTopicData().getTopic());

                if (listener != null) {
                    overlay.addOverlayListener(overlayListener);

                    executorService.execute(new Runnable() {
                        public void run() {
                            listener.onError(apiDocumentEvent);
                        }
                    });
                }
            }

            public void success(final AssistOverlay overlay) {
                sharedItem.success(getTopicData().getTopic());

                if (listener != null) {
                    overlay.addOverlayListener(overlayListener);

                    executorService.execute(new Runnable() {
                        public void run() {
                            // The received-listener type is checked first, so a listener
                            // implementing both interfaces gets only onDocumentReceived. A
                            // listener of neither type gets no success call.
                            if (listener instanceof AssistSharedDocumentReceivedListener) {
                                AssistSharedDocumentReceivedListener sharedDocReceivedListener =
                                    (AssistSharedDocumentReceivedListener)listener;
                                sharedDocReceivedListener.onDocumentReceived(apiDocumentEvent);
                            }
                            else if (listener instanceof AssistSharedDocumentListener) {
                                AssistSharedDocumentListener sharedDocListener =
                                    (AssistSharedDocumentListener)listener;
                                sharedDocListener.onOpened(apiDocumentEvent);
                            }
                        }
                    });
                }
            }
        });
    }

    protected AlertDialog createAcceptRejectDocumentDialog(final DialogInterface.OnClickListener acceptListener,
        final DialogInterface.OnClickListener rejectListener) {
        // The application context supplies the strings, looked up by resource name. The dialog
        // itself is built on the current activity, which an AlertDialog needs as its context.
        Context context = core.getApplicationContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(core.getCurrentActivity());

        String authorizeDocumentMessage = context.getResources()
                .getString(ResourceHelper.getStringId(context, "authorize_shared_document_message"));

        String allowDocumentButtonText = context.getResources()
                .getString(ResourceHelper.getStringId(context, "allow_shared_document_button_text"));

        String rejectDocumentButtonText = context.getResources()
                .getString(ResourceHelper.getStringId(context, "reject_shared_document_button_text"));

        builder
            .setMessage(authorizeDocumentMessage)
            .setPositiveButton(allowDocumentButtonText, acceptListener)
            .setNegativeButton(rejectDocumentButtonText, rejectListener);

        return builder.create();
    }

}
