/*
 * Handles the agent-ready command by logging it and posting a runnable to the main thread's
 * looper. The command bytes, source and topic are not read.
 */
package com.mivotor.assist.sdk.agent.commands;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.core.AssistCore;

public final class AgentReadyCommand implements Command {

    private static final String TAG = AgentReadyCommand.class.getSimpleName();

    private final AssistCore core;

    public AgentReadyCommand(AssistCore core) {
        this.core = core;
    }

    @Override
    public void execute(byte[] command, AEDParticipant source, final AEDTopic topic) {
        Log.i(TAG, "Executing Agent Ready command...");

        // The Handler is bound to the main looper explicitly, so execute may be called from any
        // thread.
        Handler isReadyHandler = new Handler(Looper.getMainLooper());
        isReadyHandler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing is done on the main thread for this command.
            }
        });
    }
}
