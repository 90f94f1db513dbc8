/*
 * Reconciles a topic's known subtopics with a full list for that topic. Subtopics absent from the
 * list are unlinked and reported closed, and listed ones that were joined are joined again and
 * reported reconnected. Listed ids not yet registered are created and reported opened. Every list
 * also overwrites this client's participant id with the sender id.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.impl.AEDTopicImpl;
import com.mivotor.assist.aed.impl.AbstractAEDTopic;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TopicListMessageHandler extends AEDMessageHandler {
	public TopicListMessageHandler(AEDRootTopic aed) {
		super(aed);
	}

	public void onMessageReceived(int topic, int sourceParticipantId,
			byte[] message) {
		System.out
				.println("TopicListMessageHandler onMessageReceived topicId="
						+ topic);
		AEDRootTopic rootTopic = getRootTopic();
		// Unlike the participant-list handler, this sets the id unconditionally on every list.
		rootTopic.setParticipantId(sourceParticipantId);

		AbstractAEDTopic parentTopic = rootTopic.getTopic(topic);
		JSONArray topicList = parseAsJsonArray(message);
		System.out.println("TopicListMessageHandler json topicList"
				+ topicList.toJSONString());
		// Example: known subtopics 4 and 6, list [6, 9]: 4 is unlinked and closed, 6 is rejoined
		// if it was joined, and later 9 is created and opened.
		if (parentTopic != null && parentTopic.getSubTopics() != null && !parentTopic.getSubTopics().isEmpty()) {
			// Iterates over a copy because removeSubtopic changes the live list.
			for (AEDTopic aSubtopic : new ArrayList<AEDTopic>(
					parentTopic.getSubTopics())) {
				System.out.println("aSubtopic id: " + aSubtopic.getId());
				boolean found = false;
				for (Object topicObject : topicList) {
					JSONObject top = (JSONObject) topicObject;
					// json-simple gives Long for integers; intValue narrows the value to int.
					int id = ((Long) top.get("id")).intValue();
					System.out.println("JSON topic id:" + id);
					if (aSubtopic.getId() == id) {
						found = true;
						System.out.println("Found subTopic matching id: " + id);
						System.out.println("subtopic joined: " + aSubtopic.isJoined());
						// A joined subtopic is joined again with null metadata before
						// onTopicReconnected fires. Only AEDTopicImpl instances have their
						// listener looked up; other subtopics get no callback.
						if(aSubtopic.isJoined()){
							aSubtopic.join(null);
							AEDTopicListener topicListener = (aSubtopic instanceof AEDTopicImpl) ? ((AEDTopicImpl)aSubtopic).getListener() : null;
							if(topicListener != null){
								topicListener.onTopicReconnected(aSubtopic);
							}
						}
						break;
					}
				}
				System.out.println("Subtopic found is:" + found);
				if (!found) {
					// Unlisted subtopics are only unlinked from the parent; unlike the close
					// handler, this does not remove them from the root registry.
					parentTopic.removeSubtopic(aSubtopic);
					System.out.println("topic " + parentTopic.getId() + " listener is:" + parentTopic.getListener());
					if (parentTopic.getListener() != null) {
						System.out
								.println("TopicListMessageHandler calling onSubtopicClosed"
										+ parentTopic.getListener());
						parentTopic.getListener().onSubtopicClosed(aSubtopic);
					}
				}
			}
		}
		// Then create listed topics not yet registered; known ids are skipped, so repeated lists
		// add nothing, and a list for an unknown parent adds nothing either.
		for (Object topicObject : topicList) {
			JSONObject top = (JSONObject) topicObject;
			int id = ((Long) top.get("id")).intValue();
			if (parentTopic != null && rootTopic.getTopic(id) == null) {
				// owner is null when the listed owner id is not a registered participant.
				AEDParticipant owner = rootTopic.getParticipant(((Long) top.get("owner"))
						.intValue());
				JSONObject metadata = parseAsJson(top.get("metadata").toString()
						.getBytes());
				// Unlike subtopics created by the open handlers, topics created from a list are
				// not marked joined.
				AEDTopicImpl aTopic = rootTopic.createTopic(id, owner, parentTopic, metadata);
				rootTopic.addTopic(aTopic);
				parentTopic.addSubtopic(aTopic);
				if (parentTopic.getListener() != null) {
					parentTopic.getListener().onSubtopicOpened(aTopic);
				}
			}
		}
	}
}
