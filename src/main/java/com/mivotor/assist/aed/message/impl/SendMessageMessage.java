/*
 * Ties message type 20100 to a SendMessageMessageHandler that the constructor creates once for the
 * given root topic and reuses for every match. The inherited invoke checks the ID and then
 * forwards topic, source and payload.
 */
package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.handler.impl.SendMessageMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.message.AbstractAEDMessage;

public class SendMessageMessage extends AbstractAEDMessage {
	
	/**
	 * Arrives low byte first: header bytes 0x84 0x4E decode to 20100.
	 */
	public static final int MESSAGE_ID = 20100;
	
	private final MessageHandler handler;

	protected SendMessageMessage(AEDRootTopic aed) {
		super(aed);
		this.handler = new SendMessageMessageHandler(aed);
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
