package com.mivotor.assist.sdk.overlay.view;

/**
 * A view that notifies a listener when its view tree changes.
 */
public interface AssistDrawCallbackView {
	/*
	 * Sets the listener to be notified when the view tree changes
	 * @param listener The listener which is to be notified of the view changes
	 */
	void setOnViewChangedListener(AssistOnViewChangedListener listener);
	/*
	 * Updates the current frame
	 */
	void update();
}
