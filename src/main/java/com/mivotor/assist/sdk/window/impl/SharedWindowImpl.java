/*
 * Adds nothing to AbstractSharedWindow. The builder returns it when moveable is false, and the
 * screen-share window extends it.
 */
package com.mivotor.assist.sdk.window.impl;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;

public class SharedWindowImpl extends AbstractSharedWindow {

    public SharedWindowImpl(AEDTopic parentTopic, AssistCore core, AssistConfig config, boolean isInteractive) {
        super(parentTopic, core, config, isInteractive);
    }
}
