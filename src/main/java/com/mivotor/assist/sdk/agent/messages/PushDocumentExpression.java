/*
 * Matches messages whose header type is 4001 and forwards the full bytes, header included, to its
 * command, returning true so the interpreter stops. For any other type it returns false and
 * nothing runs. Equality is by class simple name, as in the other expressions.
 */
package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

public class PushDocumentExpression extends AbstractExpression {

    private static final String TAG = PushDocumentExpression.class.getSimpleName();
    private static int PUSH_DOCUMENT_TYPE = 4001;

    public PushDocumentExpression(Command command) {
        super(command);
    }


    @Override
    public boolean interpret(byte[] bytes, AEDParticipant source, AEDTopic topic) {

            Message message = parseMessage(bytes);
            if (message.getType() == PUSH_DOCUMENT_TYPE) {
                Log.i(TAG, "Recognised agent command [" + PUSH_DOCUMENT_TYPE + "] - delegating to command object...");
                execute(bytes, source, topic);
                return true;
            }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // True for any object whose class simple name is PushDocumentExpression, whichever command
        // it wraps.
        return TAG.equals(o.getClass().getSimpleName());
    }

    @Override
    public int hashCode() {
        // Hashes the same name, so hashCode stays consistent with equals.
        return TAG.hashCode();
    }

}
