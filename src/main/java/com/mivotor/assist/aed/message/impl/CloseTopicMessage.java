/*
 * Ties message type 10400 to a CloseTopicMessageHandler that the constructor creates once for the
 * given root topic and then reuses for every matching message. The inherited invoke passes topic,
 * source and payload to it.
 */
package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.handler.impl.CloseTopicMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.message.AbstractAEDMessage;

public class CloseTopicMessage extends AbstractAEDMessage {
	
	/**
	 * Arrives low byte first: header bytes 0xA0 0x28 decode to 10400.
	 */
	public static final int MESSAGE_ID = 10400;
	
	private final MessageHandler handler;

	protected CloseTopicMessage(AEDRootTopic aed) {
		super(aed);
		this.handler = new CloseTopicMessageHandler(aed);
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
