/*
 * Applies a permission change for one participant on a private topic. The payload begins with two
 * 16-bit unsigned values, the target participant id and the permission code. The change goes to
 * the registered participant, or to the raw id when no such participant is known.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDPrivateTopic;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDPrivateTopicImpl;
import com.mivotor.assist.aed.impl.AEDRootTopic;
import com.mivotor.assist.aed.impl.AbstractAEDTopic;
import com.mivotor.assist.aed.util.UnsignedShort;

public class SetTopicPermissionMessageHandler extends AEDMessageHandler {

	public SetTopicPermissionMessageHandler(AEDRootTopic rootTopic) {
		super(rootTopic);
	}

	public void onMessageReceived(int topic, int sourceParticipantId,
			byte[] message) {
		// Reads only the first four bytes; a payload shorter than four bytes throws
		// ArrayIndexOutOfBoundsException.
		int targetID = UnsignedShort.asInteger(message[0], message[1]);
		int permissionCode = UnsignedShort.asInteger(message[2], message[3]);

		AEDRootTopic rootTopic = getRootTopic();

		AbstractAEDTopic topicInstance = rootTopic.getTopic(topic);
		AEDParticipant participant = rootTopic.getParticipant(targetID);
		// A code outside 0 to 3 gives a null permission, which is passed on unchanged.
		AEDTopicPermission permission = AEDTopicPermission
				.getPermissionByCode(permissionCode);
		// Only private topics track permissions; on any other topic, or one not known here, this
		// message has no effect.
		if (topicInstance != null && AEDPrivateTopic.class.isAssignableFrom(topicInstance.getClass())) {
			AEDPrivateTopicImpl privateTopic = (AEDPrivateTopicImpl) topicInstance;
			if (participant != null) {
				privateTopic.permissionUpdatedForParticipant(permission,
						participant);
			} else {
				System.out
						.println("Permission update received for unknown participant: "
								+ targetID);
				privateTopic.permissionUpdatedForUnknownParticipant(permission,
						targetID);
			}
		}
	}

}
