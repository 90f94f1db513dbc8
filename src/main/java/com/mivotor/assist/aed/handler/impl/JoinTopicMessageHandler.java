/*
 * Handles a participant joining a topic. The sender is registered with the root topic the first
 * time it is seen, built from the metadata in the message. It is then added to the named topic and
 * announced to that topic's listener.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDParticipantImpl;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.impl.AbstractAEDTopic;

import org.json.simple.JSONObject;

public class JoinTopicMessageHandler extends AEDMessageHandler {

	public JoinTopicMessageHandler(AEDRootTopic rootTopic) {
		super(rootTopic);
	}

	public void onMessageReceived(int topic, int sourceParticipantId,
			byte[] message) {
		AEDRootTopic rootTopic = getRootTopic();
		AEDParticipant participant = rootTopic
				.getParticipant(sourceParticipantId);
		// Only an unknown sender's payload is parsed; for a sender already registered, the message
		// body is never read.
		if (participant == null) {
			JSONObject participantDesc = parseAsJson(message);
			// The metadata field is a JSON string nested inside the JSON object, so it is parsed a
			// second time to get a map.
			JSONObject metadata = parseAsJson(((String) participantDesc
					.get("metadata")).getBytes());
			participant = new AEDParticipantImpl(sourceParticipantId, metadata,
					rootTopic);
			rootTopic.addParticipant(participant);
		}
		AbstractAEDTopic aTopic = getRootTopic().getTopic(topic);
		// Duplicate joins, and joins of a topic not known here, are ignored, so a listener hears
		// each participant join a topic once.
		if (aTopic != null && !aTopic.getParticipants().contains(participant)) {
			aTopic.addParticipant(participant);
			if(aTopic.getListener() != null){
				aTopic.getListener().onParticipantJoined(participant, aTopic);
			}
		}
	}

}
