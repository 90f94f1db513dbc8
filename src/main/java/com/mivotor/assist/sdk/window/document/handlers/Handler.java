package com.mivotor.assist.sdk.window.document.handlers;

import com.mivotor.assist.sdk.agent.MessageInterpreter;

/**
 * Base interface for all handlers.  Handles hooking into the MessageIntepreter
 */
public interface Handler {

	/**
	 * Tell the handler to listen for messages using the {@link MessageInterpreter}.
	 * @param messageInterpreter
	 */
	public void listenForMessages(MessageInterpreter messageInterpreter);
}
