/*
 * Reconciles a topic's participants against a full list sent for that topic. Members missing from
 * the list are removed and reported as left. Every listed member is registered at the root, and
 * newly seen ones are added to the topic. Join callbacks fire only after the whole list is
 * applied. The first list received also sets this client's participant id from the sender id.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDParticipantImpl;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.impl.AbstractAEDTopic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ParticipantListMessageHandler extends AEDMessageHandler {
	public ParticipantListMessageHandler(AEDRootTopic rootTopic) {
		super(rootTopic);
	}

	@SuppressWarnings("unchecked")
	public void onMessageReceived(int topic, int sourceParticipantId,
			byte[] message) {
		AEDRootTopic rootTopic = getRootTopic();
		// -1 marks an unset id; once an id is set, later lists do not change it here.
		if (rootTopic.getParticipantId() == -1) {
			rootTopic.setParticipantId(sourceParticipantId);
		}
		AbstractAEDTopic aTopic = rootTopic.getTopic(topic);
		if (aTopic != null) {
			JSONArray participantList = parseAsJsonArray(message);
			// Remove participants that are no longer in the list
			boolean isInList;
			// Iterates over a copy because removeParticipant changes the live collection.
			for (AEDParticipant prevParticipant : new ArrayList<AEDParticipant>(
					aTopic.getParticipants())) {
				isInList = false;
				for (Object participantJsonObject : participantList) {
					JSONObject participantJson = (JSONObject) participantJsonObject;
					// json-simple yields Long for integers, so the int id is widened for the
					// comparison.
					long id = (Long) participantJson.get("id");
					if (id == prevParticipant.getId()) {
						isInList = true;
						break;
					}
				}
				if (!isInList) {
					aTopic.removeParticipant(prevParticipant);
					// On a joined topic, the participant whose id equals getOldParticipantId is
					// removed silently; it is reported as left only when the topic is not joined.
					if ((prevParticipant.getId() != rootTopic
							.getOldParticipantId() || !aTopic.isJoined())
							&& aTopic.getListener() != null) {
						aTopic.getListener().onParticipantLeft(prevParticipant,
								aTopic);
					}
				}
			}
			// Add new participants
			Set<AEDParticipant> joinedParticipants = new HashSet<AEDParticipant>();
			for (Object participantJsonObject : participantList) {
				JSONObject participantJson = (JSONObject) participantJsonObject;

				JSONObject metadata = parseAsJson(((String) participantJson
						.get("metadata")).getBytes());
				long id = (Long) participantJson.get("id");
				// A fresh object is built for every entry and passed to addParticipant, even for
				// ids already registered.
				AEDParticipant aParticipant = new AEDParticipantImpl((int)id, metadata,
						rootTopic);
				rootTopic.addParticipant(aParticipant);
				// This client's own entry is added to the topic without any join callback.
				if (aParticipant.getId() == rootTopic.getParticipantId()) {
					aTopic.addParticipant(aParticipant);
				} else {
					// Others are added only if a listener exists, the entry is not the sender, and
					// the topic does not yet hold that id. Example: own id 3, sender 5, list
					// 3,5,7, topic holds 3: 3 is re-added silently, 5 is skipped as the sender,
					// and 7 is added and reported.
					if (aTopic.getListener() != null && id != sourceParticipantId
							&& aTopic.getParticipant((int)id) == null) {
						aTopic.addParticipant(aParticipant);
						joinedParticipants.add(aParticipant);
					}
				}
			}
			// Send notifications of newly joined participants
			for (AEDParticipant participant : joinedParticipants) {
				aTopic.getListener().onParticipantJoined(participant, aTopic);
			}
		}
	}
}
