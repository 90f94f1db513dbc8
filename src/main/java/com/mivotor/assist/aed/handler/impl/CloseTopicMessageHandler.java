/*
 * Handles a close notice for a topic id. A subtopic is unlinked from its parent, removed from the
 * root registry and reported to the parent's listener. A topic with no parent makes the whole root
 * connection disconnect.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.impl.AbstractAEDTopic;

public class CloseTopicMessageHandler extends AEDMessageHandler {

	public CloseTopicMessageHandler(AEDRootTopic rootTopic) {
		super(rootTopic);
	}

	public void onMessageReceived(int topic, int sourceParticipantId,
			byte[] message) {
		System.out
				.println("CloseTopicMessageHandler onMessageReceived: topicId="
						+ topic);
		AEDRootTopic rootTopic = getRootTopic();
		
		AbstractAEDTopic closedTopic = rootTopic.getTopic(topic);
		// A topic already removed or never known has nothing left to close.
		if (closedTopic == null) {
			return;
		}
		// getParent returns the interface type, and the cast relies on the parent being an
		// AbstractAEDTopic, since removeSubtopic and getListener are called on it.
		AbstractAEDTopic parentTopic = (AbstractAEDTopic) closedTopic.getParent();

		if (parentTopic != null) {
			System.out.println("removing subtopic - closedTopic"
					+ closedTopic.getId());
			// Unlinking and deregistering happen before the callback, so the listener already sees
			// the parent without the closed subtopic.
			parentTopic.removeSubtopic(closedTopic);
			rootTopic.removeTopic(closedTopic.getId());
			if (parentTopic.getListener() != null) {
				System.out.println("alerting listener subtopic closed: "
						+ closedTopic.getId());
				parentTopic.getListener().onSubtopicClosed(closedTopic);
			}
		}else{
			System.out.println("Disconnected rootTopic");
			rootTopic.disconnect();
		}
	}

}
