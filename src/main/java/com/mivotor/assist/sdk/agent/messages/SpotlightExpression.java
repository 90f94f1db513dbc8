/*
 * Matches agent messages of the spotlight type and forwards the whole raw message, with its
 * participant and topic, to the command given to the constructor. Any other type returns false,
 * which leaves it for other expressions.
 */
package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

/**
 * The Class SpotlightExpression.
 */
public final class SpotlightExpression extends AbstractExpression {
    /** The Constant TAG. */
    private static final String TAG = SpotlightExpression.class.getSimpleName();

    /** The Constant SPOTLIGHT_TYPE. */
    private static final int SPOTLIGHT_TYPE = 9001;

    /**
     * Creates a new spotlight expression.
     *
     * @param command
     *            the command
     */
    public SpotlightExpression(Command command) {
        super(command);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public boolean interpret(byte[] data, AEDParticipant participant, AEDTopic topic) {
        final Message message = parseMessage(data);
        // Only the type from parseMessage is checked here, and the rest of the message is not read
        // before it is handed to execute.
        if (message.getType() == SPOTLIGHT_TYPE) {
            Log.i(TAG, "Recognised agent command [" + SPOTLIGHT_TYPE + "] - delegating to command object...");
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
        return TAG.equals(o.getClass().getSimpleName());
    }

    /**
     * @{inheritDoc}**
     */
    @Override
    public int hashCode() {
        // Every instance yields the same hash, which stays consistent with equals because equals
        // ignores the wrapped command.
        return TAG.hashCode();
    }

}
