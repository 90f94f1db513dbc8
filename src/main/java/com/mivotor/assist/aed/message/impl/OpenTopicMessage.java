/*
 * Ties message type 10300 to an OpenTopicMessageHandler that the constructor creates once for the
 * given root topic and reuses for every match. The inherited invoke checks the ID and then
 * forwards topic, source and payload.
 */
package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.handler.impl.OpenTopicMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.message.AbstractAEDMessage;

public class OpenTopicMessage extends AbstractAEDMessage {
	
	/**
	 * Arrives low byte first: header bytes 0x3C 0x28 decode to 10300.
	 */
	public static final int MESSAGE_ID = 10300;
	
	private final MessageHandler handler;

	protected OpenTopicMessage(AEDRootTopic aed) {
		super(aed);
		this.handler = new OpenTopicMessageHandler(aed);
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
