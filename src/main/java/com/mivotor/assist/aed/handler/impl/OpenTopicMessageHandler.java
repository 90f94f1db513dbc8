/*
 * Registers a public subtopic announced under a known topic, marks it joined and links it to its
 * parent. If this client sent the open, the subtopic goes to the parent's callbackForSubtopic;
 * otherwise it goes to the parent listener's onSubtopicOpened.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.impl.AEDTopicImpl;
import com.mivotor.assist.aed.impl.AbstractAEDTopic;

import org.json.simple.JSONObject;

public class OpenTopicMessageHandler extends AEDMessageHandler {

	public OpenTopicMessageHandler(AEDRootTopic rootTopic) {
		super(rootTopic);
	}

	public void onMessageReceived(int topic, int sourceParticipantId,
			byte[] message) {
		System.out.println("OpenTopicMessageHandler onMessageReceived: topidId:" + topic
				+ "sourceId: " + sourceParticipantId);
		AEDRootTopic rootTopic = getRootTopic();

		JSONObject subtopicDesc = parseAsJson(message);
		AbstractAEDTopic parentTopic = rootTopic.getTopic(topic);
		AEDParticipant owner = rootTopic.getParticipant(sourceParticipantId);
		// A subtopic of a topic not known here is not registered.
		if (parentTopic == null) {
			return;
		}

		// Stringifying and re-parsing accepts the metadata field whether it was sent as a nested
		// object or as a JSON string.
		JSONObject metadata = parseAsJson(subtopicDesc.get("metadata")
				.toString().getBytes());
		AEDTopicImpl subtopic = rootTopic.createTopic(
				((Long) subtopicDesc.get("id")).intValue(), owner, parentTopic,
				metadata);
		rootTopic.addTopic(subtopic);
		subtopic.setJoined(true);

		parentTopic.addSubtopic(subtopic);

		// Unlike the private-topic handler, this does not add the opener to the new subtopic's
		// participants.
		if (sourceParticipantId == rootTopic.getParticipantId()) {
			parentTopic.callbackForSubtopic(subtopic);
		} else {
			if (parentTopic.getListener() != null) {
				parentTopic.getListener().onSubtopicOpened(subtopic);
			}
		}
	}

}
