package com.mivotor.assist.sdk.core;

/**
 * Listener for call state and error information
 * 
 */
public interface AssistListener {
	/**
	 * This is called when the call is torn down
	 * 
	 * @param isLocalInitiator
	 *            Indicates whether the local endpoint initiated the call end
	 */
	public void onSupportEnded(boolean isLocalInitiator);

	/**
	 * This is call when an error occurs during the call session
	 * 
	 * @deprecated Please use the AssistErrorListener
	 * @param errorType
	 * @param message
	 *            an optional message string
	 */
	@Deprecated
	public void onSupportError(AssistError errorType, String message);
}
