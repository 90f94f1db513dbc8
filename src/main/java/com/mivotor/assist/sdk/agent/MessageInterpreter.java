/*
 * Dispatches each incoming agent message to the first registered Expression that claims it.
 * Expressions are added through addMessageExpression. interpretAgentCommand then tries them in
 * turn and stops at the first whose interpret returns true. When none claims the message, it logs
 * a warning with the two-byte header value.
 */
package com.mivotor.assist.sdk.agent;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.agent.messages.Expression;

import java.util.HashSet;
import java.util.Set;

/**
 * Interprets binary data received via Assist's AED wrapper, delegates the
 * command to the appropriate handler.
 */
public final class MessageInterpreter {

    private static final String TAG = MessageInterpreter.class.getSimpleName();
    /**
     * Each Expression in this package defines equality by its class simple name, so the set holds
     * at most one instance per such class. HashSet iteration order is unspecified, so expressions
     * are not tried in the order they were registered.
     */
    final Set<Expression> agentMessageExpressions = new HashSet<Expression>();

    /**
     * If an expression of the same class is already registered, the earlier one stays and this one
     * is not added.
     */
    public void addMessageExpression(Expression e) {
        agentMessageExpressions.add(e);
    }

    public void interpretAgentCommand(byte[] message,
                                      AEDParticipant source,
                                      AEDTopic topic) {
        boolean msgInterpreted = false;

        // At least two bytes are required because the header is read from message[0] and
        // message[1], both here and inside each expression.
        if (message.length < 2) {
            Log.e(TAG, "Message received is < 2 bytes size - not a valid Assist " +
                    "command - ignoring.");
            return;
        }

        for (Expression expression : agentMessageExpressions) {
            msgInterpreted = expression.interpret(message, source, topic);

            if(msgInterpreted) {
                break;
            }
        }

        if (!msgInterpreted) {
            Log.w(TAG, "Interpreter failed to recognise agent command/I've been " +
                    "lazy and not implemented it yet! - Ignoring: " + UnsignedShort.asInteger(message[0], message[1]));
        }
    }
}
