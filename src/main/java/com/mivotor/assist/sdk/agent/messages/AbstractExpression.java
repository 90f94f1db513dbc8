/*
 * Base for expressions that pair one message type with one Command. A subclass parses the bytes
 * with parseMessage and compares the type. On a match it calls execute, which passes the unchanged
 * bytes, source and topic to the command.
 */
package com.mivotor.assist.sdk.agent.messages;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

public abstract class AbstractExpression implements Expression {

    private Command command;

    public AbstractExpression(Command command) {
        this.command = command;
    }

    @Override
    public abstract boolean interpret(byte[] bytes, AEDParticipant source, AEDTopic topic);

    protected Message parseMessage(byte[] message) {
        return MessageParser.parseMessage(message);
    }

    /**
     * The whole array is forwarded, header included, so commands read their own fields from index
     * 2 onward.
     */
    protected void execute(byte[] commandBytes, AEDParticipant source, AEDTopic topic) {
        command.execute(commandBytes, source, topic);
    }
}
