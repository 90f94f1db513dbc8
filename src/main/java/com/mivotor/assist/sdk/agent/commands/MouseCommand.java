/*
 * Base for the mouse commands: decodes a pointer position from a message and offers it as a
 * MouseEvent to a chain of listeners. Subclasses only supply the event type. execute and
 * addMouseEventListener are both synchronized, so a listener added during a dispatch waits until
 * the current event has finished.
 */
package com.mivotor.assist.sdk.agent.commands;

import android.os.SystemClock;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.messages.MessageParser;
import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;
import com.mivotor.assist.sdk.mouse.impl.MouseEventImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class MouseCommand implements Command {

    private static final String TAG = MouseCommand.class.getSimpleName();

    /**
     * Order matters here: dispatch walks the list from index 0 and stops at the first listener
     * that returns true.
     */
    private List<OnMouseEventListener> mouseEventListeners;

    abstract MouseEventType getEventType();

    public MouseCommand(OnMouseEventListener ... eventListeners) {
        // The listeners are copied into a modifiable list so that addMouseEventListener can insert
        // into it. Constructor listeners keep the order they were given in.
        mouseEventListeners = new ArrayList<OnMouseEventListener>(Arrays.asList(eventListeners));
    }

    @Override
    public synchronized void execute(byte[] command, AEDParticipant source, AEDTopic topic) {
        // Message layout is bytes 0-1 for the header, 2-3 for x and 4-5 for y, each coordinate a
        // little-endian signed short. For example, bytes 2 and 3 holding 0x2C and 0x01 give x =
        // 300.
        if (command == null || command.length < 6) {
            Log.e(TAG, "Mouse command is < 6 bytes size - ignoring.");
            return;
        }
        short x = MessageParser.bytesToShort(command[2], command[3]);
        short y = MessageParser.bytesToShort(command[4], command[5]);
        Log.i(TAG, "MOUSE: " + x + "," + y);

        // The timestamp comes from the uptime clock: milliseconds since boot, not counting deep
        // sleep.
        MouseEvent event = new MouseEventImpl(x, y, getEventType(), source.getId(), SystemClock.uptimeMillis());

        for (OnMouseEventListener listener : mouseEventListeners) {
            // A null listener is skipped; it does not end the chain.
            if (null != listener && listener.onMouseEvent(event)) {
                break;
            }
        }
    }

    public synchronized void addMouseEventListener(OnMouseEventListener listener) {
        // Each new listener is inserted at the front, so the most recently added one sees each
        // event first and can consume it before the others.
        mouseEventListeners.add(0, listener);
    }

}
