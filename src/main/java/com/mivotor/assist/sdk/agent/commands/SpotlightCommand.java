/*
 * Shows a spotlight at a point chosen by the agent. execute requires at least six bytes and
 * decodes x and y as little-endian signed shorts from bytes 2-5. It logs the point, then posts the
 * overlay call to the main thread through the one Handler created at construction.
 */
package com.mivotor.assist.sdk.agent.commands;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.messages.MessageParser;
import com.mivotor.assist.sdk.overlay.AssistSpotlightOverlay;

public class SpotlightCommand implements Command {

    private static final String TAG = SpotlightCommand.class.getSimpleName();

    private AssistSpotlightOverlay spotlightOverlay;
    private final Handler drawHandler;

    public SpotlightCommand(AssistSpotlightOverlay spotlightOverlay) {
        this.spotlightOverlay = spotlightOverlay;
        // The Handler is bound to the main looper explicitly, so the command can be constructed on
        // any thread.
        drawHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void execute(byte[] command, AEDParticipant source, AEDTopic topic) {
        if (command == null || command.length < 6) {
            Log.e(TAG, "Spotlight command is < 6 bytes size - ignoring.");
            return;
        }
        // Both coordinates are final so the runnable can capture them. For example, bytes 0x0A,
        // 0x00, 0xF4, 0x01 at indices 2-5 give x = 10 and y = 500.
        final short x = MessageParser.bytesToShort(command[2], command[3]);
        final short y = MessageParser.bytesToShort(command[4], command[5]);
        Log.i(TAG, "Spotlight Received: x=" + x + ", y=" + y);
        drawHandler.post(new Runnable() {
            @Override
            public void run() {
                spotlightOverlay.showSpotlight(x, y);

            }
        });

    }


}
