/*
 * Topic listener that also receives a callback when a participant's permission on a private topic
 * changes.
 */
package com.mivotor.assist.aed;

public interface AEDPrivateTopicListener extends AEDTopicListener {
	void permissionChangedForParticipant(AEDTopicPermission permission,
			AEDParticipant participant);
}
