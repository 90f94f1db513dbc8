/*
 * Shared state and behaviour for a topic node: its ID, owner, parent, metadata, participants by
 * ID, child list, and the AEDOperations used to send joins, leaves, messages and open requests for
 * this topic's ID. Opening a subtopic is asynchronous. The caller's callback is queued under the
 * request's metadata, and when a subtopic with equal metadata is reported, callbackForSubtopic or
 * callbackForPrivateSubtopic removes and calls the oldest callback for it. The operations object
 * is read and replaced through synchronized accessors, so a reconnect can swap it for one bound to
 * the new transport.
 */
package com.mivotor.assist.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDPrivateTopic;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.aed.AEDTopicPermission;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;

public abstract class AbstractAEDTopic<ListenerType extends AEDTopicListener> implements AEDTopic<ListenerType> {

	private int id;
	private AEDParticipant owner;
	private AEDTopic parent;
	private JSONObject metadata;
	private Map<Integer, AEDParticipant> participants = new ConcurrentHashMap<Integer, AEDParticipant>();
	private List<AEDTopic> subtopics = new ArrayList<AEDTopic>();
	/**
	 * Keyed by the JSONObject itself, which is a HashMap, so matching depends on equal entries. A
	 * subtopic whose metadata comes back with the same entries matches, while any added or changed
	 * entry does not.
	 */
	private Map<JSONObject, List<OnAEDTopicOpenedListener>> subtopicCallbacks = new HashMap<JSONObject, List<OnAEDTopicOpenedListener>>();
	private Map<JSONObject, List<OnAEDTopicOpenedListener>> privateSubtopicCallbacks = new HashMap<JSONObject, List<OnAEDTopicOpenedListener>>();
	private AEDOperations operations;
	private AEDTopicListener listener;
	/**
	 * Only join and leave change this, locally and before their request is sent.
	 */
	private boolean isJoined;

	/**
	 * Create a new {@link AbstractAEDTopic} using the supplied parameters.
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
	public AbstractAEDTopic(int id, AEDParticipant owner, AEDTopic parent, JSONObject metadata, AEDOperations operations) {
		this.id = id;
		this.owner = owner;
		this.parent = parent;
		this.metadata = metadata;
		this.operations = operations;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public AEDTopic getParent() {
		return parent;
	}

	@Override
	public JSONObject getMetadata() {
		return metadata;
	}

	@Override
	public boolean isJoined() {
		return isJoined;
	}

	public void setJoined(boolean joinedState) {
		this.isJoined = joinedState;
	}

	@Override
	public void openSubtopic(Map metadataMap, OnAEDTopicOpenedListener<AEDTopic> callback) {
		// A null map becomes an empty JSONObject, so every open made without metadata shares the
		// one queue keyed by {}.
		JSONObject metadata = mapAsJSONObject(metadataMap);

		List<OnAEDTopicOpenedListener> callbacksForSubtopic = subtopicCallbacks.get(metadata);
		if (callbacksForSubtopic == null) {
			callbacksForSubtopic = new ArrayList<OnAEDTopicOpenedListener>();
			subtopicCallbacks.put(metadata, callbacksForSubtopic);
		}
		// Callbacks for equal metadata queue in call order. Two opens with {"name":"a"} queue two
		// callbacks, served first in, first out.
		callbacksForSubtopic.add(callback);

		getAEDOperations().openSubtopic(id, metadata);
	}

	private JSONObject mapAsJSONObject(Map metadataMap) {
		if (null == metadataMap) {
			return new JSONObject();
		}

		JSONObject metadata;
		// A JSONObject argument is used as is, so the caller and the callback map share the same
		// object; any other map is copied into a new JSONObject.
		if (JSONObject.class.isAssignableFrom(metadataMap.getClass())) {
			metadata = (JSONObject)metadataMap;
		} else {
			metadata = new JSONObject();
			metadata.putAll(metadataMap);
		}
		return metadata;
	}

	@Override
	public void openPrivateSubtopic(Map metadataMap, OnAEDTopicOpenedListener<AEDPrivateTopic> callback,
			Map<Integer, AEDTopicPermission> initialPermissions) {
		JSONObject metadata = mapAsJSONObject(metadataMap);

		List<OnAEDTopicOpenedListener> callbacksForSubtopic = privateSubtopicCallbacks.get(metadata);
		if (callbacksForSubtopic == null) {
			callbacksForSubtopic = new ArrayList<OnAEDTopicOpenedListener>();
			privateSubtopicCallbacks.put(metadata, callbacksForSubtopic);
		}

		callbacksForSubtopic.add(callback);

		getAEDOperations().openPrivateSubtopic(id, metadata, initialPermissions);
	}

	@Override
	public void join(Map metadataMap) {
		JSONObject metadata = mapAsJSONObject(metadataMap);
		// The flag turns true before the join request is sent, without waiting for any reply.
		setJoined(true);
		getAEDOperations().joinTopic(id, metadata);
	}

	@Override
	public void leave(Map metadataMap) {
		JSONObject metadata = mapAsJSONObject(metadataMap);
		setJoined(false);
		// For topic 0, leaveTopic closes the transport instead of sending a leave message.
		getAEDOperations().leaveTopic(id, metadata);
	}

	@Override
	public void sendMessage(byte[] payload) {
		getAEDOperations().sendMessage(id, payload);
	}

	@Override
	public Collection<AEDParticipant> getParticipants() {
		// The live values view of the concurrent map is returned, so it reflects later adds and
		// removes.
		return participants.values();
	}

	@Override
	public List<AEDTopic> getSubTopics() {
		// The mutable list itself is returned. AEDRootTopic.closeTopic copies it before iterating,
		// because closing a subtopic removes it from this list.
		return subtopics;
	}

	public synchronized AEDTopicListener getListener() {
		return this.listener;
	}

	public void callbackForSubtopic(AEDTopic subtopic) {
		// With no queued callback for this metadata, or an emptied queue, nothing is called.
		List<OnAEDTopicOpenedListener> callbacks = subtopicCallbacks.get(subtopic.getMetadata());
		if (callbacks != null && !callbacks.isEmpty()) {
			OnAEDTopicOpenedListener callback = callbacks.get(0);
			callbacks.remove(0);
			callback.onTopicOpened(subtopic);
		}
	}

	public void callbackForPrivateSubtopic(AEDTopic subtopic) {
		// This queue is kept separate from the public one, so public and private opens with equal
		// metadata never take each other's callbacks.
		List<OnAEDTopicOpenedListener> callbacks = privateSubtopicCallbacks.get(subtopic.getMetadata());
		if (callbacks != null && !callbacks.isEmpty()) {
			OnAEDTopicOpenedListener callback = callbacks.get(0);
			callbacks.remove(0);
			callback.onTopicOpened(subtopic);
		}
	}

	public void addParticipant(AEDParticipant participant) {
		participants.put(participant.getId(), participant);
	}

	public AEDParticipant getParticipant(int id) {
		return participants.get(id);
	}

	public void removeParticipant(AEDParticipant participant) {
		participants.remove(participant.getId());
	}

	public void addSubtopic(AEDTopic subtopic) {
		subtopics.add(subtopic);
	}

	public void removeSubtopic(AEDTopic subtopic) {
		subtopics.remove(subtopic);
	}

	public synchronized void setAEDOperations(AEDOperations operations) {
		// AEDRootTopic calls this on reconnect, so later sends from this topic go out over the new
		// transport.
		this.operations = operations;
	}

	protected synchronized AEDOperations getAEDOperations() {
		return operations;
	}

	protected AEDParticipant getOwner() {
		return owner;
	}

	@Override
	public void setListener(ListenerType listener) {
		this.listener = listener;
	}
}
