package com.mivotor.assist.sdk.call.overlay.impl;

/**
 * A listener for receiving callbacks from AssistUIButtons
 */
public interface AssistUIButtonListener {
    /**
     * A callback for when the user triggers the call end process
     */
    void onEndCallInitiated();

    /**
     * A callback for when the user toggles the mute call state
     */
    void onMuteCallToggleInitiated();

    /**
     * A callback for when the user toggles the video mute state
     */
    void onMuteVideoToggleInitiated();

    /**
     * A callback for when the user presses the snapshot button
     */
    void onSnapshot();
}
