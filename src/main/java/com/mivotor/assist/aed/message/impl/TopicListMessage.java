/*
 * Ties message type 10000 to a TopicListMessageHandler that the constructor creates once for the
 * given root topic and reuses for every match. The inherited invoke checks the ID and then
 * forwards topic, source and payload.
 */
package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.handler.impl.TopicListMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.message.AbstractAEDMessage;

public class TopicListMessage extends AbstractAEDMessage {
	
	/**
	 * Arrives low byte first: header bytes 0x10 0x27 decode to 10000.
	 */
	public static final int MESSAGE_ID = 10000;
	
	private final MessageHandler handler;

	protected TopicListMessage(AEDRootTopic aed) {
		super(aed);
		this.handler = new TopicListMessageHandler(aed);
	}

	@Override
	protected int getMessageId() {
		return MESSAGE_ID;
	}

	@Override
	protected MessageHandler getMessageHandler() {
		return handler;
	}
}
