/*
 * Recognises agent messages whose parsed type is the set-drawing code and passes them on,
 * unchanged, to the command supplied at construction. interpret is the only entry point, and its
 * boolean result tells the caller whether this expression claimed the message.
 */
package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

/**
 * The Class SetDrawingExpression.
 */
public final class SetDrawingExpression extends AbstractExpression {
    /** The Constant TAG. */
    private static final String TAG = SetDrawingExpression.class.getSimpleName();

    /** The Constant SET_DRAWING_TYPE. */
    public static final int SET_DRAWING_TYPE = 2001;

    /**
     * Creates a new set drawing expression.
     *
     * @param command
     *            the command
     */
    public SetDrawingExpression(Command command) {
        super(command);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public boolean interpret(byte[] data, AEDParticipant participant, AEDTopic topic) {
        final Message message = parseMessage(data);
        // Any other type returns false with no side effects, so another expression can be tried on
        // the same bytes.
        if (message.getType() == SET_DRAWING_TYPE) {
            Log.i(TAG, "Recognised agent command [" + SET_DRAWING_TYPE + "] - delegating to command object...");
            execute(data, participant, topic);
            return true;
        }
        return false;
    }

    //------- equals / hashCode ------//

    /**
     * @{inheritDoc}**
     */
    @Override
    public boolean equals(Object o) {
        // Two instances compare equal whenever their classes share this simple name, whatever
        // command each one holds, and hashCode below returns one shared value to match.
        return TAG.equals(o.getClass().getSimpleName());
    }

    /**
     * @{inheritDoc}**
     */
    @Override
    public int hashCode() {
        return TAG.hashCode();
    }

}
