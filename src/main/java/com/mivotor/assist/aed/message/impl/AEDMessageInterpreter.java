/*
 * Decodes the six-byte header of a raw message and passes the rest to the message object
 * registered for its type. The constructor builds one instance per supported type. All of them
 * share the same root topic and are keyed by each class's MESSAGE_ID.
 */
package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.message.AEDMessage;
import com.mivotor.assist.aed.util.UnsignedShort;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AEDMessageInterpreter {
	
	Map<Integer,AEDMessage> supportedMessages = new HashMap<Integer, AEDMessage>();
	
	public AEDMessageInterpreter(AEDRootTopic aed) {
		
		supportedMessages.put(JoinTopicMessage.MESSAGE_ID, new JoinTopicMessage(aed));
		supportedMessages.put(LeaveTopicMessage.MESSAGE_ID, new LeaveTopicMessage(aed));
		supportedMessages.put(OpenTopicMessage.MESSAGE_ID, new OpenTopicMessage(aed));
		supportedMessages.put(OpenPrivateTopicMessage.MESSAGE_ID, new OpenPrivateTopicMessage(aed));
		supportedMessages.put(CloseTopicMessage.MESSAGE_ID, new CloseTopicMessage(aed));
		supportedMessages.put(SendMessageMessage.MESSAGE_ID, new SendMessageMessage(aed));
		supportedMessages.put(TopicListMessage.MESSAGE_ID, new TopicListMessage(aed));
		supportedMessages.put(ParticipantListMessage.MESSAGE_ID, new ParticipantListMessage(aed));
		supportedMessages.put(SetTopicPermissionMessage.MESSAGE_ID, new SetTopicPermissionMessage(aed));
	}

	public void interpretMessage(byte[] message) {
		
		// Each header field is two bytes, low byte first, so bytes 0x05 0x01 give 5 + 1*256 = 261.
		// An array shorter than six bytes throws here, and one of exactly six yields an empty
		// payload.
		int messageType = UnsignedShort.asInteger(message[0], message[1]);
		int topicId = UnsignedShort.asInteger(message[2], message[3]);
		int sourceId = UnsignedShort.asInteger(message[4], message[5]);
		byte[] payload = Arrays.copyOfRange(message, 6, message.length);
		
		// A type with no entry is dropped without notice, and the boolean returned by invoke is
		// ignored.
		AEDMessage aedMessage = supportedMessages.get(messageType);
		
		if(aedMessage != null) {
			aedMessage.invoke(messageType, topicId, sourceId, payload);
		}
	}
}
