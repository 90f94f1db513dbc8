/*
 * Ties message type 15000 to a ParticipantListMessageHandler that the constructor creates once for
 * the given root topic and reuses for every match. The inherited invoke checks the ID and then
 * forwards topic, source and payload.
 */
package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.handler.impl.ParticipantListMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.message.AbstractAEDMessage;

public class ParticipantListMessage extends AbstractAEDMessage {
	
	/**
	 * Arrives low byte first: header bytes 0x98 0x3A decode to 15000.
	 */
	public static final int MESSAGE_ID = 15000;
	
	private final MessageHandler handler;

	protected ParticipantListMessage(AEDRootTopic aed) {
		super(aed);
		this.handler = new ParticipantListMessageHandler(aed);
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
