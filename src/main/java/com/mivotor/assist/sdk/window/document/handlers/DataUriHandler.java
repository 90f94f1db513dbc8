/*
 * Handles documents whose bytes are delivered over the websocket, either pushed by the agent or
 * shared locally by the app. A push request of a valid type goes through authorization. On accept,
 * the previous active document is closed, a document for the content type is created and made
 * active, and its listener is wired. When documentReady later brings the bytes, they are loaded
 * into a new window only if that document is still the active one. An invalid type is rejected on
 * the topic for a push and thrown for a local share.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import android.content.DialogInterface;

import com.mivotor.assist.sdk.agent.MessageInterpreter;
import com.mivotor.assist.sdk.agent.messages.PushDocumentOverWebsocketExpression;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentAuthEvent;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentReceivedListener;
import com.mivotor.assist.sdk.core.AssistBaseSharedDocumentListener;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.exceptions.AssistInvalidContentTypeException;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.document.DataUriDocument;
import com.mivotor.assist.sdk.window.document.Document;

public class DataUriHandler extends BaseHandler implements PushDocumentOverWebsocketExpression.PushedDocumentReadyListener, Handler {
    
    /**
     * Guards document, the last document this handler created, which is set on accept and read
     * when the bytes arrive.
     */
    private final Object lock = new Object();

	private final ActiveDocumentManager activeDocumentManager;

	private DataUriDocument document;

    public DataUriHandler(final AssistCore core, final AssistConfig assistConfig, final PushDocumentHandler.TopicData topicData, final ActiveDocumentManager activeDocumentManager) {
		super(core, assistConfig, topicData);
		this.activeDocumentManager = activeDocumentManager;
	}

	public void listenForMessages(MessageInterpreter messageInterpreter) {
        messageInterpreter.addMessageExpression(new PushDocumentOverWebsocketExpression(this));
	}

	public void documentPushRequested(final SharedItem sharedItem) {
		if (sharedItem.isValidType()) {
		    if (getConfig().getSharedDocumentAuthHandler() != null) {
                AssistSharedDocumentAuthEvent event = new AssistSharedDocumentAuthEvent() {

                    public void rejectDocument() {
                        rejectDataUriDocument(sharedItem);
                    }

                    public void acceptDocument() {
                        acceptDataUriDocumentFromAgent(sharedItem, false);
                    }
                };

                handleSharedDocumentAuthOverride(event);
            }
            else {
                handleSharedDocumentAuthDefault(getAcceptClickHandler(sharedItem), getRejectClickHandler(sharedItem));
            }
		}
		else {
		    rejectDataUriDocument(sharedItem);
		}
	}

	/**
	 * Unlike an agent push, a local share needs no authorization and reports no accept on the
	 * topic. It uses the caller's listener and closes the previous document as local.
	 */
	public void handleLocalDataUriDocument(SharedItem sharedItem, AssistBaseSharedDocumentListener listener)
        throws AssistInvalidContentTypeException {
		if (sharedItem.isValidType()) {
		    acceptDataUriDocument(sharedItem, listener, true);
		}
		else {
		    throw new AssistInvalidContentTypeException("Invalid content type " + sharedItem.getContentType(), sharedItem.getContentType());
		}
	}

	public void documentReady(int id, byte[] bytes) {
		DataUriDocument document = getDocument();

		// Bytes are dropped if no document was created or another document has since become
		// active, for example after a newer accept replaced it. The id becomes the window's shared
		// item id.
		if (document != null && document == activeDocumentManager.getActiveDocument()) {
			DisplayableSharedWindow window = getNewDocumentWindow(document.getDocumentType(), id);
			document.loadDocument(bytes, window, getCore().getApplicationContext());
		}
	}

	private void acceptDataUriDocumentFromAgent(SharedItem sharedItem, boolean local) {
	    sharedItem.accept(getTopicData().getTopic());
        // An agent push reports to the configured received listener; setupDocumentListener skips
        // the callbacks when it is null.
        AssistSharedDocumentReceivedListener listener = getConfig().getSharedDocumentReceivedListener();
	    acceptDataUriDocument(sharedItem, listener, local);
	}

    private void acceptDataUriDocument(SharedItem sharedItem, AssistBaseSharedDocumentListener listener, boolean local) {
		// The previous document is closed before the new one is created, with the same local flag.
		closePreviousDocument(local);
		
		DataUriDocument document = createNewDocument(sharedItem);

	    if (document != null) {
			setupDocumentListener(document, sharedItem, listener);
	    }
	}
	
	private void closePreviousDocument(boolean local) {
		activeDocumentManager.closeActiveDocument(local);
	}


	public DataUriDocument createNewDocument(SharedItem sharedItem) {
		DataUriDocument document = DocumentFactory
			.getDocumentFromContentType(getConfig().getSharedDocumentViewConstraints(), getCore().getOverlayManager(), sharedItem.getContentType());
		// The result is made active and stored even when it is null, which clears the active
		// document so that late bytes for an earlier one are dropped. With null, handleError then
		// finds no document and shows no window.
		activeDocumentManager.setActiveDocument(document);
		setDocument(document);
		
		if (document != null) {
			document.loading();
		} 
		else {
			handleError();
		}
		
		return document;
	}

	public void handleError() {
		Document document = getDocument();
		
		if (document != null) {
			// -1 is passed in place of a shared item id for the error window.
			DisplayableSharedWindow errorWindow = getNewDocumentWindow(document.getDocumentType(), -1);
			document.handleError(errorWindow, getCore().getApplicationContext());
		}
	}

    private void setDocument(DataUriDocument document) {
		synchronized(lock) {
			this.document = document;
		}
	}

    private DataUriDocument getDocument() {
		synchronized(lock) {
			return document;
		}
	}
    
    protected DialogInterface.OnClickListener getAcceptClickHandler(final SharedItem sharedItem) {
		return new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            acceptDataUriDocumentFromAgent(sharedItem, false);
	        }
	    };
	}

    private void rejectDataUriDocument(final SharedItem sharedItem) {
        sharedItem.reject(getTopicData().getTopic());
    }
    
  protected DialogInterface.OnClickListener getRejectClickHandler(final SharedItem sharedItem) {
	    return new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	rejectDataUriDocument(sharedItem);
	        }
	    };
	}
}
