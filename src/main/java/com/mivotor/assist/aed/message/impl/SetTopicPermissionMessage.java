package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.handler.impl.SetTopicPermissionMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.message.AbstractAEDMessage;

/**
 * The SetTopicPermissionMessage is a part of the Assist SDK that is
 * responsible for processing "set topic permission" messages from the
 * server.
 *
 */
public class SetTopicPermissionMessage extends AbstractAEDMessage {
	
	/**
	 * The ID of the set topic permission message
	 */
	public static final int MESSAGE_ID = 10500;

	/**
	 * Built once in the constructor and shared by every set topic permission message this instance
	 * receives.
	 */
	private final MessageHandler handler;

	/**
	 * Constructs a set topic permission message instance.
	 *
	 * @param aed the AED root topic
	 */
	protected SetTopicPermissionMessage(AEDRootTopic aed) {
		// MESSAGE_ID arrives low byte first, so header bytes 0x04 0x29 decode to 10500.
		super(aed);
		this.handler = new SetTopicPermissionMessageHandler(aed);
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
