/*
 * Handles a participant leaving a topic: removes it from that topic and tells the listener. A
 * leave of topic 0 also forgets the participant at the root.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.impl.AbstractAEDTopic;

public class LeaveTopicMessageHandler extends AEDMessageHandler {

	public LeaveTopicMessageHandler(AEDRootTopic rootTopic) {
		super(rootTopic);
	}

	public void onMessageReceived(int topic, int sourceParticipantId,
			byte[] message) {
		AEDRootTopic rootTopic = getRootTopic();
		AbstractAEDTopic aTopic = rootTopic.getTopic(topic);
		AEDParticipant participant = rootTopic
				.getParticipant(sourceParticipantId);

		if (aTopic != null) {
			aTopic.removeParticipant(participant);
			if (aTopic.getListener() != null) {
				aTopic.getListener().onParticipantLeft(participant, aTopic);
			}
		}
		// Only a leave of topic 0 removes the sender from the root registry. After other leaves
		// the participant stays registered, so its later joins reuse the stored object without
		// reparsing metadata.
		if (topic == 0) {
			rootTopic.removeParticipant(sourceParticipantId);
		}
	}

}
