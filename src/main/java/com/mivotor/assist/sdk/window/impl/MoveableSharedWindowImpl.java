/*
 * Adds moving to a shared window. Move encodes a position into a six-byte message and sends it on
 * the window's topic. Incoming window-moved messages are decoded and handed to each registered
 * move listener in the order it was added. The metadata also marks the window as moveable.
 */
package com.mivotor.assist.sdk.window.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.agent.commands.Command;
import com.mivotor.assist.sdk.agent.messages.WindowMovedExpression;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.window.MoveableSharedWindow;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowMovedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of MoveableSharedWindow
 */
public class MoveableSharedWindowImpl extends AbstractSharedWindow
                                      implements MoveableSharedWindow
{

private static String TAG = MoveableSharedWindowImpl.class.getSimpleName();

    /**
     * Message type 1002 as two unsigned-short bytes, written at the start of every outgoing move
     * message.
     */
    private static final byte[] WINDOW_MOVED_MESSAGE_TYPE
            = UnsignedShort.asBytes(1002);

	private List<OnSharedWindowMovedListener> onMovedListeners
			= new ArrayList<OnSharedWindowMovedListener>();

    public MoveableSharedWindowImpl(AEDTopic parentTopic,AssistCore core,
                                    AssistConfig config,
                                    boolean isInteractive){
        super(parentTopic, core, config, isInteractive);

        addSupportedMessage(new WindowMovedExpression(new Command() {
            @Override
            public void execute(byte[] command, AEDParticipant source, AEDTopic topic)
            {
                // The coordinates sit at bytes 2-3 and 4-5, the same layout move writes, so each
                // decodes to a value from 0 to 65535.
                int x = UnsignedShort.asInteger(command[2], command[3]);
                int y = UnsignedShort.asInteger(command[4], command[5]);
                for (OnSharedWindowMovedListener onMovedListener : onMovedListeners)
                {
                    onMovedListener.onSharedWindowMoved(x, y);
                }
            }
        }));
    }

    @Override
    public void addOnMovedListener(OnSharedWindowMovedListener listener)
    {
        // Listeners are never removed and duplicates are allowed, so a listener added twice is
        // called twice.
        this.onMovedListeners.add(listener);
    }

	@Override
	public void move(int x, int y)
    {
		// Message layout: 2 bytes type, 2 bytes x, 2 bytes y
		byte[] message = new byte[6];
		message[0] = WINDOW_MOVED_MESSAGE_TYPE[0];
        message[1] = WINDOW_MOVED_MESSAGE_TYPE[1];
		byte[] xBytes = UnsignedShort.asBytes(x);
		message[2] = xBytes[0];
		message[3] = xBytes[1];
		byte[] yBytes = UnsignedShort.asBytes(y);
		message[4] = yBytes[0];
		message[5] = yBytes[1];
		
		// Each call sends one message straight away; unlike resizes, moves are not coalesced.
		getTopic().sendMessage(message);
	}

    @Override
    public Map getMetadata() {
        Map metaData = super.getMetadata();
        metaData.put("moveable", "true");
        return metaData;
    }
}
