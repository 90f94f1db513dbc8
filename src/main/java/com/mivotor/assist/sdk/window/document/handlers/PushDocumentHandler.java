/*
 * Wires up pushed-document handling for a session: one ActiveDocumentManager is shared by a
 * data-URI handler and two URL handlers, all given the same core, config and topic source. Only
 * the data-URI handler and the first URL handler register with the message interpreter.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.MessageInterpreter;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;

public class PushDocumentHandler {
	private static final String TAG = PushDocumentHandler.class.getSimpleName();
	
	private final UrlHandler urlHandler;
	private final UrlHandler webLinkHandler;
	private final DataUriHandler dataUriHandler;
	
	
	public PushDocumentHandler(final MessageInterpreter messageInterpreter,
			final AssistCore core, final AssistConfig assistConfig, final TopicData topicData) {
		
		final ActiveDocumentManager activeDocumentManager = new ActiveDocumentManager();
		
		dataUriHandler = new DataUriHandler(core, assistConfig, topicData, activeDocumentManager);
		dataUriHandler.listenForMessages(messageInterpreter);
		
		urlHandler = new UrlHandler(core, assistConfig, topicData, activeDocumentManager);
		urlHandler.listenForMessages(messageInterpreter);
		
		// This second URL handler is never registered with the interpreter, so it handles only
		// pages opened through displayWebPage.
		webLinkHandler = new UrlHandler(core, assistConfig, topicData, activeDocumentManager);
	}
	
	public DataUriHandler getDataUriHandler() {
		return dataUriHandler;
	}
	
	public UrlHandler getUrlHandler() {
		return urlHandler;
	}
	
	public void displayWebPage(final String url) {
		// A null id means no accept or reject messages go to the topic and no metadata is
		// attached; the page still goes through the type check and the accept flow.
		webLinkHandler.handlePushedDocument(url, null, null);
	}
	
	/**
	 * Supplies the topic each time a message is sent, rather than one fixed at construction.
	 */
	public interface TopicData {
		AEDTopic getTopic();
	}
}
