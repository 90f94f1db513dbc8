/*
 * Dispatch contract: one call per incoming message, carrying its topic id, sender id and raw
 * payload.
 */
package com.mivotor.assist.aed.handler;

public interface MessageHandler {
	void onMessageReceived(int topic, int sourceParticipantId, byte[] message);
}
