/*
 * Ties message type 10200 to a LeaveTopicMessageHandler that the constructor creates once for the
 * given root topic and reuses for every match. The inherited invoke checks the ID and then
 * forwards topic, source and payload.
 */
package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.handler.impl.LeaveTopicMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.message.AbstractAEDMessage;

public class LeaveTopicMessage extends AbstractAEDMessage {

	/**
	 * Arrives low byte first: header bytes 0xD8 0x27 decode to 10200.
	 */
	public static final int MESSAGE_ID = 10200;
	
	private final MessageHandler handler;
	
	protected LeaveTopicMessage(AEDRootTopic aed) {
		super(aed);
		this.handler = new LeaveTopicMessageHandler(aed);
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
