/*
 * Base for handlers that act on the root topic's registries. It holds that root topic and offers
 * helpers that decode message bytes into json-simple objects or arrays.
 */
package com.mivotor.assist.aed.handler;

import com.mivotor.assist.aed.impl.AEDRootTopic;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public abstract class AEDMessageHandler implements MessageHandler {

	private AEDRootTopic rootTopic;

	protected AEDMessageHandler(AEDRootTopic rootTopic) {
		this.rootTopic = rootTopic;
	}

	protected AEDRootTopic getRootTopic() {
		return rootTopic;
	}

	/**
	 * Bytes are decoded with the platform default charset. JSONValue.parse returns null on
	 * unparseable input, and the cast throws ClassCastException if the JSON is not an object.
	 */
	protected JSONObject parseAsJson(byte[] messageJson) {
		return (JSONObject) JSONValue.parse(new String(messageJson));
	}

	protected JSONArray parseAsJsonArray(byte[] messageJson) {
		return (JSONArray) JSONValue.parse(new String(messageJson));
	}

}
