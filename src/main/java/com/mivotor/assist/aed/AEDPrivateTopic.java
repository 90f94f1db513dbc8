/*
 * Topic contract extended with per-participant permissions: reading one participant's permission,
 * setting it for a participant, and setting one without naming a participant.
 */
package com.mivotor.assist.aed;

public interface AEDPrivateTopic extends AEDTopic<AEDPrivateTopicListener> {
	AEDTopicPermission getPermissionForParticipant(AEDParticipant participant);
	void updatePermissionForParticipant(AEDTopicPermission permission,
			AEDParticipant participant);
	void updatePermission(AEDTopicPermission permission);
}
