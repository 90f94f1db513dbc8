package com.mivotor.assist.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDPrivateTopic;
import com.mivotor.assist.aed.AEDPrivateTopicListener;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicPermission;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Adds per-participant permissions to a topic. The permission map is local state, kept in step
 * with updates both received and sent.
 */
public class AEDPrivateTopicImpl extends AbstractAEDTopic<AEDPrivateTopicListener> implements AEDPrivateTopic {

	/**
	 * NONE is never stored. An absent entry means NONE, which is what getPermissionForParticipant
	 * returns.
	 */
	private final Map<Integer, AEDTopicPermission> permissionMap = new HashMap<Integer, AEDTopicPermission>();

	/**
	 * Create a new {@link AEDPrivateTopic} using the supplied parameters.
	 *
	 * @param id
	 *            A primitive <code>int</code> representing the ID of the topic
	 * @param owner
	 *            An {@link AEDParticipant} specifying the owner of this topic.
	 * @param parent
	 *            An {@link AEDTopic} representing the parent of this topic
	 * @param metadata
	 *            A {@link JSONObject} representing the metadata for this topic.
	 */
	public AEDPrivateTopicImpl(int id, AEDParticipant owner, AEDTopic parent, JSONObject metadata,
			AEDOperations operations) {
		super(id, owner, parent, metadata, operations);
	}

	@Override
	public AEDTopicPermission getPermissionForParticipant(AEDParticipant participant) {
		AEDTopicPermission permission = permissionMap.get(participant.getId());
		if (null != permission) {
			return permission;
		}
		return AEDTopicPermission.NONE;
	}

	@Override
	public void updatePermissionForParticipant(AEDTopicPermission permission, AEDParticipant participant) {
		System.out.println("updatePermissionForParticipant: participant="+participant);
		System.out.println("updatePermissionForParticipant: owner="+getOwner());

		// The local map is updated even when no message is sent below.
		updatePermissionMap(permission, participant);

		// If the participant is me and the permission is REQUESTED or NONE:
		// Send a permission update
		// ... OR
		// If I am the owner of the topic and I am changing someone elses permissions:
		// Send a permission update
		if ((participant.isMe() && (permission == AEDTopicPermission.REQUESTED || permission == AEDTopicPermission.NONE))
				|| (getOwner().isMe() && !participant.isMe())) {
			getAEDOperations().updatePermission(getId(), permission, participant);
		}
	}

	private void updatePermissionMap(AEDTopicPermission permission, AEDParticipant participant) {
		if (permission == AEDTopicPermission.NONE) {
			permissionMap.remove(participant.getId());
		} else {
			permissionMap.put(participant.getId(), permission);
		}
	}

	/**
	 * Only REQUESTED, or NONE from a non-owner, is sent. Any other value is dropped, and the local
	 * map is not touched here.
	 */
	@Override
	public void updatePermission(AEDTopicPermission permission) {
		// We can only update our own permissions
		if (permission == AEDTopicPermission.REQUESTED || (permission == AEDTopicPermission.NONE && !getOwner().isMe())) {
			getAEDOperations().updatePermission(getId(), permission);
		}
	}

	@Override
	public synchronized AEDPrivateTopicListener getListener() {
		return (AEDPrivateTopicListener)super.getListener();
	}

	public void permissionUpdatedForParticipant(AEDTopicPermission permission, AEDParticipant participant) {
		// The permission has been changed for a participant
		AEDTopicPermission currentPermission = getPermissionForParticipant(participant);
		updatePermissionMap(permission, participant);
		if (permission != currentPermission) {
			AEDPrivateTopicListener listener = this.getListener();
			if (null != listener) {
				// Permission has changed, call the listener
				listener.permissionChangedForParticipant(permission, participant);
			}
		}
	}


    public void permissionUpdatedForUnknownParticipant(AEDTopicPermission permission, int participantId) {
        // As soon as you leave a topic, your participant info is
        // no longer stored locally - this can mean that you can get
        // permission update messages for participants that are not
        // locally known as you have just left their topic.
        // In this case, we reset the permission state for that given
        // participant - so that there is a consistent
        // view of the participants who have permissions to whom.
        if (permission == AEDTopicPermission.NONE) {
			System.out.println("Removing permisison for unknown participant: " + participantId);
            permissionMap.remove(participantId);
        } else {
			System.out.println("Setting permission to NONE for unknown participant: " + participantId + ", permission: " + permission);
			// Unlike the NONE branch, this leaves the local map alone and sends NONE to the server
			// for that participant ID.
			getAEDOperations().updatePermission(getId(), AEDTopicPermission.NONE, participantId);
		}
    }
}
