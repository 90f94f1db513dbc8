package com.mivotor.assist.sdk.call.overlay;

import com.mivotor.assist.sdk.call.overlay.impl.AssistUIButtonListener;

/**
 * This interface indicates that an overlay has interactive buttons that trigger actions
 * in the overall SDK
 */
public interface AssistUIButtonsOverlay {

    /**
     * Method to assign a AssistUIButtonListener to the UIButtonsOverlay. The
     * AssistUIButtonListener must be set via this method to receive UIButton callbacks
     *
     * @param listener A listener implementation for receiving callbacks
     */
    void setUIButtonListener(AssistUIButtonListener listener);

}
