/*
 * Tracks one shared item: an optional numeric id, a content type, optional metadata and an
 * accepted flag. Each response method sends the topic a fixed code followed by the id bytes, but
 * only when an id is present; accept and reject set the flag even when nothing is sent.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.util.UnsignedShort;

public class SharedItem {
    public static final int NO_SHARED_ITEM_ID = -1;
    
	private final String contentType;
	private String metadata;
	private final Integer id;
	private boolean accepted = false;
	
	/**
	 * Status codes sent by the four response methods; each is turned into bytes by
	 * UnsignedShort.asBytes before the id is appended.
	 */
	private static final int ACCEPT = 4006;
	private static final int REJECT = 4007;
	private static final int FAILED = 4009;
	private static final int SUCCESS = 4008;
	
	public SharedItem(final Integer id, final String contentType) {
		this.contentType = contentType;
		this.id = id;
	}
	
	public int getId() {
		// A null id is reported as NO_SHARED_ITEM_ID instead of being unboxed.
		return id == null ? NO_SHARED_ITEM_ID : id;
	}
	
	public boolean isAccepted() {
	    return accepted;
	}
	
	public boolean isValidType() {
		// Accepts any image subtype, PDF, or the literal type url; the checks are case-sensitive,
		// so IMAGE/PNG fails.
		if (!contentType.startsWith("image/") && !contentType.equals("application/pdf") && !contentType.equals("url")) {
			return false;
		}
        return true;
	}

	public String getContentType() {
		return contentType;
	}
	
	public String getMetadata() {
		return metadata;
	}
	
	public void setMetadata(final String metadata) {
		this.metadata = metadata;
	}
	
	public void accept(final AEDTopic aedTopic) {
	    if (id != null) {
	        aedTopic.sendMessage(getWithIdBytes(UnsignedShort.asBytes(ACCEPT)));
	    }
	    
	    accepted = true;
	}
	
	public void reject(final AEDTopic aedTopic) {
	    if (id != null) {
	        aedTopic.sendMessage(getWithIdBytes(UnsignedShort.asBytes(REJECT)));
	    }
	    
	    accepted = false;
	}
	
	public void error(final AEDTopic aedTopic) {
	    if (id != null) {
	        aedTopic.sendMessage(getWithIdBytes(UnsignedShort.asBytes(FAILED)));
	    }
	}
	
	public void success(final AEDTopic aedTopic) {
	    if (id != null) {
	        aedTopic.sendMessage(getWithIdBytes(UnsignedShort.asBytes(SUCCESS)));
	    }
	}
	
	// Appends the id as two little-endian bytes after the given bytes.
	private byte[] getWithIdBytes(final byte[] prependedBytes) {
		final byte[] bytes = new byte[prependedBytes.length + 2];
		
		for (int i = 0; i < prependedBytes.length; i++) {
			bytes[i] = prependedBytes[i];
		}
		
		// Example: id 300 (0x012C) gives 0x2C then 0x01; ids above 65535 lose their upper bits.
		bytes[bytes.length - 2] = (byte) (int) id;
		bytes[bytes.length - 1] = (byte) (id >> 8);
		
		return bytes;
	}
}
