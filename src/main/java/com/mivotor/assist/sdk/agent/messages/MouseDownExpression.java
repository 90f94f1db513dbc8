/*
 * Matches messages whose header type is 3001 and forwards the full bytes to its command, returning
 * true so the interpreter stops. For any other type it returns false and nothing runs. Equality is
 * by class simple name, as in the other expressions.
 */
package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

public final class MouseDownExpression extends AbstractExpression {

    private static final String TAG = MouseDownExpression.class.getSimpleName();
    private static int MOUSE_DOWN_TYPE = 3001;

    public MouseDownExpression(Command command) {
        super(command);
    }

    @Override
    public boolean interpret(byte[] bytes, AEDParticipant source, AEDTopic topic) {
        Message message = parseMessage(bytes);

        if (message.getType() == MOUSE_DOWN_TYPE) {
            Log.i(TAG, "Recognised agent command [" + MOUSE_DOWN_TYPE + "] - delegating to command object...");
            execute(bytes, source, topic);
            return true;
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Any MouseDownExpression equals any other, so registering a second one with a different
        // command has no effect.
        return TAG.equals(o.getClass().getSimpleName());
    }

    @Override
    public int hashCode() {
        // Hashes the same name, so hashCode stays consistent with equals.
        return TAG.hashCode();
    }
}
