/*
 * Represents an item shared from this device with no item id; all four response methods are empty
 * overrides, so nothing is sent and accepted stays false.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import com.mivotor.assist.aed.AEDTopic;

public class LocalSharedItem extends SharedItem {
	public LocalSharedItem(final String contentType) {
		super(NO_SHARED_ITEM_ID, contentType);
	}
	
    @Override
    public void accept(final AEDTopic aedTopic) { }
    
    @Override
    public void reject(final AEDTopic aedTopic) { }
    
    @Override
    public void error(final AEDTopic aedTopic) { }
    
    @Override
    public void success(final AEDTopic aedTopic) { }
}
