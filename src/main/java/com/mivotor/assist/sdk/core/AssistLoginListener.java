package com.mivotor.assist.sdk.core;

/**
 * Interface for callbacks from AssistLoginManager
 */
public interface AssistLoginListener {

	/**
	 * Called when the user is successfully logged in
	 * 
	 * @param assistSessionId
	 *            Encoded Xtreme Assist session id string
	 * @param assistAddress
	 *            Encoded Xtreme Assist address (i.e. to be used in PRESENCE
	 *            REGISTER call)
	 */
	void onLoginSuccess(String assistSessionId, String assistAddress);

	/**
	 * Called when the user is unsuccessfully logged in
	 * @param message
	 *            contains an error message.
	 */
	void onLoginFailure(String message);
}
