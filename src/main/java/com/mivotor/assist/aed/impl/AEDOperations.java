package com.mivotor.assist.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.aed.message.impl.JoinTopicMessage;
import com.mivotor.assist.aed.message.impl.LeaveTopicMessage;
import com.mivotor.assist.aed.message.impl.OpenPrivateTopicMessage;
import com.mivotor.assist.aed.message.impl.OpenTopicMessage;
import com.mivotor.assist.aed.message.impl.SendMessageMessage;
import com.mivotor.assist.aed.message.impl.SetTopicPermissionMessage;
import com.mivotor.assist.aed.transport.AEDTransport;
import com.mivotor.assist.aed.util.UnsignedShort;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * An {@link AEDOperations} object facilitates the sending of AED messages of certain types.
 */
public class AEDOperations {

	private AEDTransport transport;
	private byte[] participantIdBytes;

	/**
	 * Create an {@link AEDOperations} using the supplied parameters.
	 *
	 * @param transport An {@link AEDTransport} over which messages are to be sent.
	 *
	 * @param participantId A primitive <code>int</code> specifying the participant whom the messages are sent from.
	 */
	public AEDOperations(AEDTransport transport, int participantId) {
		this.transport = transport;
		// Encoded once here, so a changed participant ID needs a new AEDOperations. AEDRootTopic
		// rebuilds these on reconnect.
		this.participantIdBytes = UnsignedShort.asBytes(participantId);
	}

	/**
	 * Open a non-private (public) subtopic under the supplied <code>topicId</code>
	 *
	 * @param metadata A {@link JSONObject} representing the metadata to be sent.
	 *
	 * @param topicId A {@link Integer} specifying the topic ID under which the subtopic is to be opened.
	 */
	public void openSubtopic(int topicId, JSONObject metadata) {
		sendWithJSON(topicId, metadata, OpenTopicMessage.MESSAGE_ID);
	}

	/**
	 * Open a private subtopic under the supplied <code>topicId</code>.
	 *
	 * @param topicId A {@link Integer} specifying the topic ID under which the subtopic is to be opened.
	 *
	 * @param metadata A {@link JSONObject} representing the metadata to be sent.
	 *
	 * @param initialPermissions A {@link Map} of participant IDs to the initial permissions for each participant.
	 */
	public void openPrivateSubtopic(
			int topicId,
			JSONObject metadata,
			Map<Integer, AEDTopicPermission> initialPermissions) {
		// Each permission entry is four bytes: two for the participant ID and two for the
		// permission code.
		int permissionBlockSize = initialPermissions.size() * 4;
		// Layout is a two-byte entry count, the entries, then the metadata JSON. For 3 entries and
		// 20 metadata bytes this is 2 + 12 + 20 = 34 bytes, with the metadata starting at offset
		// 14.
		byte[] payload;
		if (metadata != null) {
			byte[] metadataBytes = metadata.toString().getBytes();
			payload = new byte[metadataBytes.length + permissionBlockSize + 2];
			System.arraycopy(metadataBytes, 0, payload, permissionBlockSize + 2, metadataBytes.length);
		} else {
			payload = new byte[permissionBlockSize + 2];
		}
		// An empty map still writes a count of zero, which gives a two-byte payload when metadata
		// is null.
		byte[] permissionBlocks = UnsignedShort.asBytes(initialPermissions.size());
		payload[0] = permissionBlocks[0];
		payload[1] = permissionBlocks[1];
		int offset = 2;
		// Entries follow the map's iteration order. initialPermissions must not be null.
		for (Integer participantId : initialPermissions.keySet()) {
			System.arraycopy(UnsignedShort.asBytes(participantId), 0, payload, offset, 2);
			System.arraycopy(UnsignedShort.asBytes(initialPermissions.get(participantId).getPermissionCode()), 0, payload, offset+2, 2);
			offset += 4;
		}

		send(topicId, payload, OpenPrivateTopicMessage.MESSAGE_ID);
	}

	/**
	 * Join an already opened topic under the supplied <code>topicId</code>..
	 *
	 * @param topicId A {@link Integer} specifying the topic ID.
	 */
	public void joinTopic(int topicId, JSONObject metadata) {
		sendWithJSON(topicId, metadata, JoinTopicMessage.MESSAGE_ID);
	}

	/**
	 * Leave the topic under the supplied <code>topicId</code>.
	 *
	 * @param topicId A {@link Integer} specifying the topic ID.
	 */
	public void leaveTopic(int topicId, JSONObject metadata) {
		// Leaving the root topic closes the transport
		if (topicId == 0) {
			// For the root topic no leave message is sent, and the metadata is ignored.
			transport.close();
		} else {
			sendWithJSON(topicId, metadata, LeaveTopicMessage.MESSAGE_ID);
		}
	}

	/**
	 * Send a message with the supplied <code>payload</code> to the topic with the supplied <code>topicId</code>.
	 *
	 * @param topicId A {@link Integer} specifying the topic ID.
	 * @param payload A {@link byte[]} representing the payload of the message to be sent.
	 */
	public void sendMessage(int topicId, byte[] payload) {
		send(topicId, payload, SendMessageMessage.MESSAGE_ID);
	}

	/**
	 * Message layout is type (2 bytes), topic ID (2), sender participant ID (2), then the payload.
	 * A 4-byte payload gives a 10-byte message, and a null payload gives only the 6-byte header.
	 */
	private void send(int topicId, byte[] payload, int messageType) {
		int payloadLength = 0;
		if (payload != null) {
			payloadLength = payload.length;
		}
		byte[] message = new byte[6 + payloadLength];
		// Add message type
		byte[] messageTypeBytes = UnsignedShort.asBytes(messageType);
		message[0] = messageTypeBytes[0];
		message[1] = messageTypeBytes[1];
		// Add topic ID
		byte[] topicIdBytes = UnsignedShort.asBytes(topicId);
		message[2] = topicIdBytes[0];
		message[3] = topicIdBytes[1];
		// Add participant ID
		message[4] = this.participantIdBytes[0];
		message[5] = this.participantIdBytes[1];
		// Add payload
		if (payload != null) {
			System.arraycopy(payload, 0, message, 6, payload.length);
		}

		transport.send(message);
	}

	/**
	 * Null metadata sends no payload at all, not an empty JSON object. The JSON text is encoded
	 * with the platform default charset.
	 */
	private void sendWithJSON(int topicId, JSONObject metadata, int messageType) {
		byte[] payload = null;
		if (metadata != null) {
			payload = metadata.toString().getBytes();
		}
		send(topicId, payload, messageType);
	}

	/**
	 * Change the permissions of the supplied <code>participant</code>
	 * under the topic with the supplied <code>topicId</code>
	 *
	 * @param permission An {@link AEDTopicPermission} representing the new permissions to be applied.
	 * @param participant An {@link AEDParticipant} whose permissions are to be changed.
	 */
	public void updatePermission(int topicId, AEDTopicPermission permission, AEDParticipant participant) {
		sendUpdatePermission(topicId, permission, participant.getId());
	}

	/**
	 * Payload is the target participant ID followed by the permission code, two bytes each.
	 */
	private void sendUpdatePermission(int topicId, AEDTopicPermission permission, int participantId) {
		byte[] participantIdBytes = UnsignedShort.asBytes(participantId);
		byte[] permissionBytes = UnsignedShort.asBytes(permission.getPermissionCode());
		byte[] message = new byte[] {
				participantIdBytes[0],
				participantIdBytes[1],
				permissionBytes[0],
				permissionBytes[1]};
		send(topicId, message, SetTopicPermissionMessage.MESSAGE_ID);
	}

	/**
	 * Change the permissions of the participant under the topic with the supplied <code>topicId</code>.
	 *
	 * @param permission An {@link AEDTopicPermission} representing the new permissions to be applied.
	 */
	public void updatePermission(int topicId, AEDTopicPermission permission) {
		// Targets this object's own participant ID, fixed at construction.
		byte[] permissionBytes = UnsignedShort.asBytes(permission.getPermissionCode());
		byte[] message = new byte[] {
				participantIdBytes[0],
				participantIdBytes[1],
				permissionBytes[0],
				permissionBytes[1]};
		send(topicId, message, SetTopicPermissionMessage.MESSAGE_ID);
	}

	/**
	 * Change the permissions of the participant with the supplied <code>participantId</code>
	 * under the topic with the supplied <code>topicId</code>
	 *
	 * @param permission An {@link AEDTopicPermission} representing the new permissions to be applied.
	 * @param participantId A primitive <code>int</code> specifying the participant ID.
	 */
	public void updatePermission(int topicId, AEDTopicPermission permission, int participantId) {
		sendUpdatePermission(topicId, permission, participantId);
	}
}
