/*
 * Contract for a node in a tree of topics: each topic has an integer id, an optional parent,
 * metadata, subtopics and participants. It can open public or private subtopics, be joined or
 * left, and send byte messages.
 */
package com.mivotor.assist.aed;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface AEDTopic<ListenerType extends AEDTopicListener> {
	int getId();

	AEDTopic getParent();

	Map getMetadata();

	List<AEDTopic> getSubTopics();

	Collection<AEDParticipant> getParticipants();

	boolean isJoined();

	void setListener(ListenerType listener);

	void openSubtopic(Map metadata, OnAEDTopicOpenedListener<AEDTopic> listener);

	void openPrivateSubtopic(Map metadata, OnAEDTopicOpenedListener<AEDPrivateTopic> listener,
			Map<Integer, AEDTopicPermission> initialParticipantPermissions);

	void join(Map metadata);

	void leave(Map metadata);

	void sendMessage(byte[] bytes);
}
