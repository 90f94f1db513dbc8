/*
 * Recognises the agent's window-resized message and forwards the raw bytes, participant and topic
 * to the command given to the constructor. It answers true only for that one type.
 */
package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

/**
 * Represents a resize a window command from the agent
 *
 */
public class WindowResizedExpression extends AbstractExpression {

    /** The Constant TAG. */
    private static final String TAG = WindowResizedExpression.class.getSimpleName();

    public static int WINDOW_RESIZED_TYPE = 1001;

    public WindowResizedExpression(Command command) {
        super(command);
    }

    @Override
    public boolean interpret(byte[] data, AEDParticipant participant, AEDTopic topic) {
        // parseMessage is used here only for its type, and any other content stays inside the data
        // passed on to execute.
        final Message message = parseMessage(data);
        if ( message.getType() == WINDOW_RESIZED_TYPE ) {
            Log.i(TAG, "Recognised agent command [" + WINDOW_RESIZED_TYPE + "] - delegating to command object...");
            execute(data, participant, topic);
            return true;
        }
        return false;
    }

    /**@{inheritDoc}**/
    @Override
    public boolean equals(Object o) {
        // An instance equals any object whose class has this simple name, whatever command is
        // wrapped.
        return TAG.equals(o.getClass().getSimpleName());
    }

    /**@{inheritDoc}**/
    @Override
    public int hashCode() {
        return TAG.hashCode();
    }

}
