/*
 * Mouse command that tags each decoded position as a pointer move. The listener passed to the
 * constructor starts the dispatch chain, and further listeners can be added in front of it.
 */
package com.mivotor.assist.sdk.agent.commands;

import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;

public final class MouseMoveCommand extends MouseCommand {

    private static final String TAG = MouseMoveCommand.class.getSimpleName();

    public MouseMoveCommand(OnMouseEventListener clickConsumer) {
        super(clickConsumer);
    }

    @Override
    MouseEventType getEventType() {
        return MouseEventType.MOUSE_MOVE;
    }

}
