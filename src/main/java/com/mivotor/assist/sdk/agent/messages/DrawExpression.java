/*
 * Matches messages whose header type is 2002 and forwards them to its command. It returns true so
 * the interpreter stops looking. Equality is by class simple name, so a set keeps one
 * DrawExpression whichever command it wraps.
 */
package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

public final class DrawExpression extends AbstractExpression {

    private static final String TAG = DrawExpression.class.getSimpleName();
    public static int DRAW_TYPE = 2002;

    public DrawExpression(Command command) {
        super(command);
    }

    @Override
    public boolean interpret(byte[] bytes, AEDParticipant source, AEDTopic topic) {
        Message message = parseMessage(bytes);
        if (message.getType() == DRAW_TYPE) {
            Log.i(TAG, "Recognised agent command [" + DRAW_TYPE + "] - delegating to command object...");
            execute(bytes, source, topic);
            return true;
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        // True for any object whose class simple name is DrawExpression; the wrapped command plays
        // no part in the comparison.
        return TAG.equals(o.getClass().getSimpleName());
    }

    @Override
    public int hashCode() {
        // Hashes the same name, so hashCode stays consistent with equals.
        return TAG.hashCode();
    }
}
