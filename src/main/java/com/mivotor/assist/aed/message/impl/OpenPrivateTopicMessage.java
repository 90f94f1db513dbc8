/*
 * Ties message type 10310 to an OpenPrivateTopicMessageHandler that the constructor creates once
 * for the given root topic and reuses for every match. The inherited invoke checks the ID and then
 * forwards topic, source and payload.
 */
package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.handler.impl.OpenPrivateTopicMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.message.AbstractAEDMessage;

public class OpenPrivateTopicMessage extends AbstractAEDMessage {
	
	/**
	 * Arrives low byte first: header bytes 0x46 0x28 decode to 10310.
	 */
	public static final int MESSAGE_ID = 10310;
	
	private final MessageHandler handler;

	protected OpenPrivateTopicMessage(AEDRootTopic aed) {
		super(aed);
		this.handler = new OpenPrivateTopicMessageHandler(aed);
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
