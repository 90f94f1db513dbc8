/*
 * Handles a private subtopic opened under a known topic. It builds the subtopic from the id and
 * metadata in the message, registers it both at the root and under its parent, and marks it
 * joined. If the local participant opened it, the parent's private-subtopic callback runs; if
 * someone else did, the parent's listener gets onPrivateSubtopicOpened.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.impl.AbstractAEDTopic;

import org.json.simple.JSONObject;

public class OpenPrivateTopicMessageHandler extends AEDMessageHandler {

	public OpenPrivateTopicMessageHandler(AEDRootTopic rootTopic) {
		super(rootTopic);
	}

	public void onMessageReceived(int topic, int sourceParticipantId,
			byte[] message) {
		System.out.println("OpenPrivateTopicMessageHandler onMessageReceived: topidId:" + topic
				+ "sourceId: " + sourceParticipantId);
		AEDRootTopic rootTopic = getRootTopic();

		JSONObject subtopicDesc = parseAsJson(message);
		AbstractAEDTopic parentTopic = rootTopic.getTopic(topic);
		AEDParticipant owner = rootTopic.getParticipant(sourceParticipantId);
		// A subtopic of a topic not known here is not registered.
		if (parentTopic == null) {
			return;
		}

		System.out.println("Creating subtopic - owner: " + owner + ", topic: "
				+ topic);

		// Stringifying and then re-parsing yields a JSONObject whether metadata arrived as a
		// nested object or as a JSON string.
		JSONObject metadata = parseAsJson(subtopicDesc.get("metadata")
				.toString().getBytes());
		// json-simple parses JSON integers as Long, hence the cast and intValue narrowing to int.
		AbstractAEDTopic subtopic = rootTopic.createPrivateTopic(
				((Long) subtopicDesc.get("id")).intValue(), owner, parentTopic,
				metadata);
		rootTopic.addTopic(subtopic);
		subtopic.setJoined(true);

		parentTopic.addSubtopic(subtopic);

		// A sender id equal to this client's participant id means the open answers a request made
		// here.
		if (sourceParticipantId == rootTopic.getParticipantId()) {
			// The opener has joined its topic, so it counts among the participants.
			subtopic.addParticipant(owner);
			parentTopic.callbackForPrivateSubtopic(subtopic);
		} else {
			if (parentTopic.getListener() != null) {
				parentTopic.getListener().onPrivateSubtopicOpened(subtopic);
			}
		}
	}

}
