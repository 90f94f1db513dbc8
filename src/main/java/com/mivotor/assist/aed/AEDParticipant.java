/*
 * Read-only participant contract exposing an integer id, an untyped metadata map and an isMe flag.
 */
package com.mivotor.assist.aed;

import java.util.Map;

public interface AEDParticipant {
	int getId();
	Map getMetadata();
	boolean isMe();
}
