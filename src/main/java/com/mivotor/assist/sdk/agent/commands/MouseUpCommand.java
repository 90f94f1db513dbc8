/*
 * Mouse command that tags each decoded position as a button release. The listener passed to the
 * constructor starts the chain, and further listeners can be added in front of it.
 */
package com.mivotor.assist.sdk.agent.commands;

import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;

public final class MouseUpCommand extends MouseCommand {

    private static final String TAG = MouseUpCommand.class.getSimpleName();

    public MouseUpCommand(OnMouseEventListener clickConsumer) {
        super(clickConsumer);
    }

    @Override
    MouseEventType getEventType() {
        return MouseEventType.MOUSE_UP;
    }

}
