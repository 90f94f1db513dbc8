/*
 * Adds closing to the resizeable displayable window. When a window-closed message arrives from the
 * remote side, the linked overlay, if there is one, is closed locally. Then every registered close
 * listener is notified in the order it was added. The metadata also marks the window as closeable.
 */
package com.mivotor.assist.sdk.window.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;
import com.mivotor.assist.sdk.agent.messages.WindowClosedExpression;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.window.CloseableSharedWindow;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowClosedListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DisplayableResizeableMoveableCloseableSharedWindowImpl extends DisplayableResizeableMoveableSharedWindowImpl
                                                                    implements CloseableSharedWindow
{

    protected List<OnSharedWindowClosedListener> closedListeners = new ArrayList<OnSharedWindowClosedListener>();

    public DisplayableResizeableMoveableCloseableSharedWindowImpl(AEDTopic parentTopic,
                                                                  AssistCore core,
                                                                  AssistConfig config,
                                                                  boolean isInteractive, Integer sharedItemId)
    {
        super(parentTopic, core, config, isInteractive, sharedItemId);

        // The handler ignores the message bytes, so the arrival of a window-closed message alone
        // triggers the close.
        addSupportedMessage(new WindowClosedExpression(new Command() {
            @Override
            public void execute(byte[] command, AEDParticipant source, AEDTopic topic)
            {
                if (linkedOverlay != null) {
                    // Close local view.
                    linkedOverlay.close(false);
                }
                
                // Listeners are still notified when no overlay is linked.
                for (OnSharedWindowClosedListener closedListener : closedListeners)
                {
                    closedListener.onSharedWindowClosed();
                }
            }
        }));
    }

    @Override
    public void addOnClosedListener(OnSharedWindowClosedListener listener)
    {
        this.closedListeners.add(listener);
    }

    @Override
    public Map getMetadata() {
        Map metaData = super.getMetadata();
        // Each level of the class hierarchy adds one flag, so this map also carries the moveable
        // and resizeable flags and any shared item id.
        metaData.put("closeable", "true");
        return metaData;
    }
}
