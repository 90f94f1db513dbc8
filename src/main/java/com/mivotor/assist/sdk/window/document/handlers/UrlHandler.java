/*
 * Turns agent push-document commands and local requests into downloaded, displayed URL documents.
 * execute parses the item id and URL from the command, splits off any metadata, and calls
 * handlePushedDocument, which picks a document class through DocumentFactory, checks the content
 * type and hands the decision to either the configured auth handler or the default accept/reject
 * flow. Accepting sends the accept message, replaces the active document in the shared
 * ActiveDocumentManager, prefixes relative URLs with the server address and opens an HTTP or HTTPS
 * connection for the document to load from.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import android.content.DialogInterface;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.MessageInterpreter;
import com.mivotor.assist.sdk.agent.commands.Command;
import com.mivotor.assist.sdk.agent.messages.PushDocumentExpression;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentAuthEvent;
import com.mivotor.assist.sdk.core.AssistBaseSharedDocumentListener;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.exceptions.AssistInvalidContentTypeException;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.document.UrlDocument;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * UrlHandler is responsible for creating displaying url and imageURL documents
 * that are pushed by the agent.
 */
public class UrlHandler extends BaseHandler implements Command, Handler {
   
	private static final String TAG = UrlHandler.class.getSimpleName();
	private static final String HTTPS_PROTOCOL = "https:";
	private static final String HTTP_PROTOCOL = "http:";
	private static final String DATA_PROTOCOL = "data:";
	
	/**
	 * sanitiseURL leaves URLs starting with any of these, ignoring case, unchanged; anything else
	 * is treated as relative to the server.
	 */
	private static final String[] PROTOCOLS = new String[] {
		HTTP_PROTOCOL, HTTPS_PROTOCOL, DATA_PROTOCOL
	};
	
    /**
     * Shared with the other handlers built by PushDocumentHandler, so accepting here closes
     * whatever document was last set active in that manager.
     */
    private final ActiveDocumentManager activeDocumentManager;
    
    /**
     * Marker the agent may append to a pushed URL; everything after it is metadata and is removed
     * before the URL is used.
     */
    private static final String SHARED_DOCUMENT_METADATA_FRAGMENT = "#sharedDocMetadata=";
    
    public UrlHandler(final AssistCore core, final AssistConfig assistConfig, final PushDocumentHandler.TopicData topicData,
    		final ActiveDocumentManager activeDocumentManager) {
    	super(core, assistConfig, topicData);
    	
    	this.activeDocumentManager = activeDocumentManager;
    }
    
	/**
     * Handle a command pushed from the Agent to open a URL document. The
     * command carries the item id and the URL, which may have metadata
     * appended after a metadata fragment.
     * 
     * @param command
     * @param source
     */
    @Override
    public void execute(byte[] command, AEDParticipant source, AEDTopic topic) {
        // Bytes 0 and 1 are skipped, bytes 2 and 3 hold the id low byte first, and the rest is the
        // URL text.
        final byte[] idBytes = Arrays.copyOfRange(command, 2, 4);
        final byte[] urlBytes = Arrays.copyOfRange(command, 4, command.length);
        
        
        // The URL bytes are decoded with the platform default charset.
        final String sharedUrl = new String(urlBytes);
        final int id = getId(idBytes);
        
        String metadata = null;
        
        // Example: files/a.pdf#sharedDocMetadata=x=1 gives URL files/a.pdf and metadata x=1; only
        // the first marker counts, and without one the URL is kept whole and metadata stays null.
        final int metadataPos = sharedUrl.indexOf(SHARED_DOCUMENT_METADATA_FRAGMENT);
        String mungedSharedUrl = sharedUrl;
        
        if (metadataPos >= 0) {
            final int metadataStart = metadataPos + SHARED_DOCUMENT_METADATA_FRAGMENT.length();
            
            metadata = sharedUrl.substring(metadataStart, sharedUrl.length());
            
            mungedSharedUrl = sharedUrl.substring(0, metadataPos);
        }
        
        Log.i(TAG, "url off the wire" + mungedSharedUrl);
        
        handlePushedDocument(mungedSharedUrl, id, metadata);
    }
    
    private int getId(final byte[] idBytes) {
    	// Example: bytes {0x2C, 0x01} give 0x012C = 300; the result is always within 0 to 65535.
    	return ((idBytes[1] & 0xff) << 8) + (idBytes[0] & 0xff);
    }
    
    /**
     * Opens a URL shared from this device: no auth step and no status messages, the caller's
     * listener receives the document events, and isLocal true is passed on to closeActiveDocument.
     * The content type checked is the caller's, not the one derived from the URL.
     */
    public void handleLocalUrlDocument(final String url,
    		final LocalSharedItem sharedItem,
    		final AssistBaseSharedDocumentListener listener
    		) throws AssistInvalidContentTypeException {
    	final UrlDocument document = DocumentFactory. getDocumentFromURL(
                getConfig().getSharedDocumentViewConstraints(),
                getCore().getOverlayManager(), url);
    	
    	// On an invalid type the document object is built but never loaded or made active.
    	if (sharedItem.isValidType()) {
    		acceptUrlDocument(url, sharedItem, listener, document, true);
    	} else {
    		throw new AssistInvalidContentTypeException("Invalid content type " + sharedItem.getContentType(), sharedItem.getContentType());
    	}
    }
    
    /**
     * Validate the pushed document and ask for it to be accepted or rejected.
     * @param url
     */
    protected void handlePushedDocument(final String url, final Integer id, final String metadata) {
    	Log.i(TAG, "handleSharedUrlDocument");
        final UrlDocument document = DocumentFactory.getDocumentFromURL(
                getConfig().getSharedDocumentViewConstraints(),
                getCore().getOverlayManager(), url);
        
        // The content type comes from the document class chosen by the URL's extension, not from
        // the command; a URL without a PDF or image extension becomes a WebLink.
        final SharedItem sharedItem = new SharedItem(id, document.getDocumentType().getContentType());
        sharedItem.setMetadata(metadata);
        
        // An invalid type is rejected to the agent straight away, with no prompt.
        if (sharedItem.isValidType()) {
        	// A configured auth handler takes over the decision; the event's methods route to the
        	// same reject and accept paths the click listeners use.
        	if (getConfig().getSharedDocumentAuthHandler() != null) {
				final AssistSharedDocumentAuthEvent event = new AssistSharedDocumentAuthEvent() {
			        @Override
			        public void rejectDocument() {
			            rejectUrlDocumentFromAgent(sharedItem);
			        }
			        
			        @Override
			        public void acceptDocument() {
			        	acceptUrlDocumentFromAgent(url, sharedItem, document);
			        }
			    };
			    
	            handleSharedDocumentAuthOverride(event);
	        } else {
	            // Without an auth handler, the base class's default flow receives the two click
	            // listeners built below.
	            handleSharedDocumentAuthDefault(getAcceptClickHandler(url, sharedItem, document),
	                                           getRejectClickHandler(sharedItem));
	        }
        } else {
        	rejectUrlDocumentFromAgent(sharedItem);
        }
    }
    
    protected DialogInterface.OnClickListener getAcceptClickHandler(
            final String url, final SharedItem sharedItem, final UrlDocument document) {
    	return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                acceptUrlDocumentFromAgent(url, sharedItem, document);
            }
        };
    }
    
    protected DialogInterface.OnClickListener getRejectClickHandler(final SharedItem sharedItem) {
    	return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                rejectUrlDocumentFromAgent(sharedItem);
            }
        };
    }
    
    private void rejectUrlDocumentFromAgent(final SharedItem item) {
        item.reject(getTopicData().getTopic());
    }
    
    /**
     * The accept message goes out before loading starts, so the agent is told of acceptance even
     * if the download later fails; the listener is the app's configured received-document
     * listener.
     */
    private void acceptUrlDocumentFromAgent(final String url, final SharedItem item, final UrlDocument document) {
        item.accept(getTopicData().getTopic());
        AssistBaseSharedDocumentListener listener = getConfig().getSharedDocumentReceivedListener();
        
        acceptUrlDocument(url, item, listener, document, false);
    }
    
    private void acceptUrlDocument(
            final String url, 
            final SharedItem item,
            final AssistBaseSharedDocumentListener listener,
            final UrlDocument document,
            final boolean isLocal) {
        // 1. decide if the url is fully qualified; if not, prefix it with
        // the assist server address
        // (here we don't care if it points to a secure server or otherwise)
        final String sanitisedURL = sanitiseURL(url);
        Log.i(TAG, "Sanitised url " + sanitisedURL);
        
        
        // 2. now try and download the document:
        activeDocumentManager.closeActiveDocument(isLocal);
        activeDocumentManager.setActiveDocument(document);

        // The window is created for this document type and item id; pages opened through
        // displayWebPage have a null id, so getId gives -1 here.
        final DisplayableSharedWindow window = getNewDocumentWindow(document.getDocumentType(), item.getId());
        
        // The listener is attached before loading so events raised during loadDocument reach it.
        setupDocumentListener(document, item, listener);
        loadDocument(window, document, sanitisedURL);
    }

    private void loadDocument(final DisplayableSharedWindow window, final UrlDocument document,
            final String url) {
        try {
            // loading() runs before the connection is opened; any exception from opening or
            // loading goes to handleError with the same window.
            document.loading();
            
            final HttpURLConnection connection = getConnectionForURL(url);
            document.loadDocument(connection, window, getCore().getApplicationContext());
        } catch (final Exception e) {
            Log.w(TAG, "Error loading pushed document " + url, e);
            document.handleError(window, getCore().getApplicationContext());
        }
    }
    
    /***
     * Get a connection for a given URL. Currently supports http & https 
     * connections with additional support for validating https servers if
     * a TrustManager has been added to the AssistConfig.
     * 
     * @param urlString
     * @return
     * @throws IOException
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws MalformedURLException
     */
    protected HttpURLConnection getConnectionForURL(String urlString) throws IOException, KeyManagementException,
            NoSuchAlgorithmException, MalformedURLException {
        // A string the URL class cannot parse throws here, before any connection is opened.
        URL url = new URL(urlString);
        HttpURLConnection urlConnection = null;
        
        // The prefix check is case-sensitive, so only URLs beginning with lowercase https: get the
        // TLS setup below; everything else takes the plain branch.
        if (urlString.startsWith(HTTPS_PROTOCOL)) {
            Log.i(TAG, "Setting TLS for connection");
            SSLContext sc = SSLContext.getInstance("TLS");

            // The TLS context uses the configured trust manager with default key managers and
            // default random source, the two null arguments.
            sc.init(null, new TrustManager[] { getTrustManager() }, null);

            // The checks are set on this connection only, so the app's other HTTPS connections
            // keep the process-wide defaults.
            final HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
            // Without a configured verifier the connection keeps HttpsURLConnection's default
            // hostname verifier.
            if (getHostnameVerifier() != null) {
                httpsConnection.setHostnameVerifier(getHostnameVerifier());
            }

            httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
            urlConnection = httpsConnection;
        } else {
        	Log.i(TAG, "Not using TLS for connection");
            urlConnection = (HttpURLConnection) url.openConnection();
        }
        // The connection is marked for reading the response and returned without being connected,
        // leaving that to the document's loadDocument.
        urlConnection.setDoInput(true);
        
        return urlConnection;
    }
    
    /**
     * Check to see if the url starts with one of the supported protocols.
     * If it doesn't, add the assist server address as a prefix for the URL.
     * 
     * @param url
     * @return
     */
    protected String sanitiseURL(String url) {
    	for (final String protocol : PROTOCOLS) {
	        if (url.toLowerCase().startsWith(protocol)) {
	            return url;
	        }
    	}
    	
        // Example: server address A and url /f.pdf give A followed by /f.pdf; no separator is
        // inserted, so the address or the path must supply the slash.
        return getAssistServerURL() + url;
    }
    
    /**
     * Return the address for the Assist Server.
     * 
     * @return
     */
    protected String getAssistServerURL() {
        return getConfig().getAssistServerAddr();
    }
    
    protected HostnameVerifier getHostnameVerifier() {
        return getConfig().getHostnameVerifier();
    }
    
    protected TrustManager getTrustManager() {
    	return getConfig().getTrustManager();
    }

	@Override
	public void listenForMessages(final MessageInterpreter messageInterpreter) {
		// Registers a PushDocumentExpression that is given this handler as its Command.
		messageInterpreter.addMessageExpression(new PushDocumentExpression(this));
	}
}
