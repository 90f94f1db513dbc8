package com.mivotor.assist.sdk.window;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.overlay.AssistOverlay;

/**
 *
 * Public interface for a controlling the opening and closing of a shared window
 * <p>
 * Permits the control of the opening and closing of windows from the assist service. This enables us to ensure
 * that a window is shared and is ready to be shared before we expose it to the controller
 *
 */
public interface SharedWindowController {

    /**
     * creates and opens the window
     *
     * @param topic for the window to use to communicate with
     * @param config the configuration for the window to use to decide on what resources to use
     * @param core the core for the window to ask what resources are available to it
     */
    public void openWindow(AEDTopic topic, AssistConfig config, AssistCore core);

    /**
     * closes the window
     * {@code NOP} if the window is not open
     */
    public void closeWindow();

    /**
     * @return the window the controller is controlling
     */
    public SharedWindow getWindow();

    /**
     * @return the overlay that is embedded to display the {@link SharedWindow}
     */
    public AssistOverlay getOverlay();

}
