/*
 * Ties message type 10100 to a JoinTopicMessageHandler that the constructor creates once for the
 * given root topic and reuses for every match. The inherited invoke checks the ID and then
 * forwards topic, source and payload.
 */
package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.handler.impl.JoinTopicMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.message.AbstractAEDMessage;

public class JoinTopicMessage extends AbstractAEDMessage {

	/**
	 * Arrives low byte first: header bytes 0x74 0x27 decode to 10100.
	 */
	public static final int MESSAGE_ID = 10100;
	
	private final MessageHandler handler;

	protected JoinTopicMessage(AEDRootTopic aed) {
		super(aed);
		this.handler = new JoinTopicMessageHandler(aed);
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
