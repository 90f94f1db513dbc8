/*
 * Callbacks raised by the message handlers as membership, subtopics and messages change; handlers
 * skip a call when the topic has no listener set.
 */
package com.mivotor.assist.aed;

public interface AEDTopicListener {
	void onParticipantJoined(AEDParticipant participant, AEDTopic topic);

	void onParticipantLeft(AEDParticipant participant, AEDTopic topic);

	void onSubtopicOpened(AEDTopic subtopic);

	void onPrivateSubtopicOpened(AEDTopic subtopic);

	void onSubtopicClosed(AEDTopic subtopic);

	void onMessageReceived(byte[] message, AEDParticipant sender, AEDTopic topic);

	void onTopicReconnected(AEDTopic aTopic);
	
}
