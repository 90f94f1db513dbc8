/*
 * Delivers an incoming payload to the listener of the topic it was sent to, along with the sender
 * as looked up at the root.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.impl.AbstractAEDTopic;

public class SendMessageMessageHandler extends AEDMessageHandler {

	public SendMessageMessageHandler(AEDRootTopic aed) {
		super(aed);
	}

	public void onMessageReceived(int topic, int sourceParticipantId,
			byte[] message) {
		AEDRootTopic rootTopic = getRootTopic();

		AbstractAEDTopic aTopic = rootTopic.getTopic(topic);
		// source is null when the sender id is not registered, and the listener still receives the
		// message with that null.
		AEDParticipant source = rootTopic.getParticipant(sourceParticipantId);
		// Messages to a topic not known here, or without a listener, are dropped.
		if (aTopic != null && aTopic.getListener() != null) {
			aTopic.getListener().onMessageReceived(message, source, aTopic);
		}
	}

}
