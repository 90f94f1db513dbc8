package com.mivotor.assist.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;

import org.json.simple.JSONObject;

/**
 * The non-private topic type, used for the root topic. It adds nothing to AbstractAEDTopic beyond
 * fixing the listener type to AEDTopicListener.
 */
public class AEDTopicImpl extends AbstractAEDTopic<AEDTopicListener> {

	/**
	 * Create a new {@link AEDTopicImpl} using the supplied parameters.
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
	public AEDTopicImpl(int id, AEDParticipant owner, AEDTopic parent, JSONObject metadata,
			AEDOperations operations) {
		super(id, owner, parent, metadata, operations);
	}
}
