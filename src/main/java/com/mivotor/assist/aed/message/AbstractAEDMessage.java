/*
 * Template for one message type: subclasses supply an ID and a handler, and invoke forwards topic,
 * source and payload to that handler only when the incoming ID matches, returning whether it did.
 */
package com.mivotor.assist.aed.message;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;

public abstract class AbstractAEDMessage implements AEDMessage {
	
	private AEDRootTopic aed;

	protected abstract int getMessageId();
	
	protected abstract MessageHandler getMessageHandler();
	
	protected AbstractAEDMessage(AEDRootTopic aed) {
		this.aed = aed;
	}
	
	protected AEDRootTopic getAED() {
		return aed;
	}
	
	public boolean invoke(int messageId, int topicId, int sourceId, byte[] message) {
		if (messageId == getMessageId()) {
			getMessageHandler().onMessageReceived(topicId, sourceId, message);
			return true;
		}
		return false;
	}
}
