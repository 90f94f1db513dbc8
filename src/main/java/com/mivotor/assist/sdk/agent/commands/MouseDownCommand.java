/*
 * Mouse command that tags each decoded position as a button press. The listener passed to the
 * constructor starts the dispatch chain, and further listeners can be added in front of it.
 */
package com.mivotor.assist.sdk.agent.commands;

import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;

public final class MouseDownCommand extends MouseCommand {

    private static final String TAG = MouseDownCommand.class.getSimpleName();

    public MouseDownCommand(OnMouseEventListener clickConsumer) {
        super(clickConsumer);
    }

    @Override
    MouseEventType getEventType() {
        return MouseEventType.MOUSE_DOWN;
    }

}
