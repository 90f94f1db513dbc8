/*
 * Holds a participant's ID and metadata and checks whether it is the local participant by
 * comparing its ID with the root topic's current participant ID. Equality and hashing use only the
 * ID, so instances with equal IDs but different metadata match as map keys.
 */
package com.mivotor.assist.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;

import org.json.simple.JSONObject;

public class AEDParticipantImpl implements AEDParticipant {

    private final AEDRootTopic rootTopic;
    private int id;
	private JSONObject metadata;

    public AEDParticipantImpl(int id, JSONObject metadata, AEDRootTopic rootTopic) {
		this.id = id;
		this.metadata = metadata;
        this.rootTopic = rootTopic;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public JSONObject getMetadata() {
		return metadata;
	}

    @Override
    public boolean isMe() {
        // The root topic's ID is read on every call, so after setParticipantId switches from 7 to
        // 9, a participant with ID 7 no longer reports true.
        return rootTopic.getParticipantId() == id;
    }

    @Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (!(other instanceof AEDParticipantImpl)) {
			return false;
		}

		AEDParticipantImpl that = (AEDParticipantImpl)other;
		return this.getId() == that.getId();
	}

	@Override
	public int hashCode() {
        int hash = 1;
        // Only the ID feeds the hash, keeping it consistent with equals; ID 5 gives 1 * 17 + 5 =
        // 22.
        hash = hash * 17 + id;
		return hash;
	}
}
