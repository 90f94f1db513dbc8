/*
 * Collects window flags through chained setters, and create then picks the most specific window
 * class the flags allow. The flags nest: displayable matters only when moveable, resizeable only
 * when also displayable, and closeable only when all three are set. createScreenShareWindow
 * ignores every flag.
 */
package com.mivotor.assist.sdk.window.impl;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.aed.impl.AssistAEDInputManager;
import com.mivotor.assist.sdk.aed.impl.AssistAEDScreenManager;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.window.ScreenShareWindow;
import com.mivotor.assist.sdk.window.SharedWindow;

public class SharedWindowBuilder {

    private boolean isMoveable = false;
    private boolean isDisplayable = false;
    private boolean isResizeable = false;
    private boolean isCloseable = false;
    private boolean isInteractive = true;
    /**
     * Stays null unless set, and is passed only to the displayable variants.
     */
    private Integer sharedItemId;

    public SharedWindowBuilder() {
    }

    /**
     * Every setter returns this for chaining; the last value set wins.
     */
    public SharedWindowBuilder setMoveable(boolean moveable) {
        this.isMoveable = moveable;
        return this;
    }

    public SharedWindowBuilder setDisplayable(boolean displayable) {
        this.isDisplayable = displayable;
        return this;
    }

    public SharedWindowBuilder setResizeable(boolean resizeable) {
        this.isResizeable = resizeable;
        return this;
    }

    public SharedWindowBuilder setCloseable(boolean closeable) {
        this.isCloseable = closeable;
        return this;
    }

    public SharedWindowBuilder setInteractive(boolean interactive) {
        this.isInteractive = interactive;
        return this;
    }

    public SharedWindowBuilder setSharedItemId(Integer id) {
        this.sharedItemId = id;
        return this;
    }

    public SharedWindow create(AEDTopic parent,
                               AssistCore core,
                               AssistConfig config) {
        // For example, moveable and resizeable without displayable gives MoveableSharedWindowImpl,
        // and the resizeable flag is dropped. With the default flags, the plain SharedWindowImpl
        // is returned.
        if (isMoveable) {
            if (isDisplayable) {
                if (isResizeable) {
                    if (isCloseable) {
                        return new DisplayableResizeableMoveableCloseableSharedWindowImpl(parent, core, config, isInteractive, sharedItemId);
                    }
                    return new DisplayableResizeableMoveableSharedWindowImpl(parent, core, config, isInteractive, sharedItemId);
                }
                return new DisplayableMoveableSharedWindowImpl(parent, core, config, isInteractive, sharedItemId);
            }
            return new MoveableSharedWindowImpl(parent, core, config, isInteractive);
        }
        return new SharedWindowImpl(parent, core, config, isInteractive);
    }

    public ScreenShareWindow createScreenShareWindow(AEDTopic parent,
                                                     AssistCore core,
                                                     AssistConfig config,
                                                     AssistAEDScreenManager screenManager,
                                                     AssistAEDInputManager inputManager) {

        // Built without the interactive flag or sharedItemId; the screen-share window sets
        // interactive itself.
        return new ScreenShareWindowImpl(
                parent,
                core,
                config,
                screenManager,
                inputManager
        );
    }
}
