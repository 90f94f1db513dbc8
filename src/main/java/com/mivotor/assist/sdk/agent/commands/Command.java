/*
 * Single-method contract that every agent command implements. execute receives the full message
 * bytes, header included, along with the sender and topic.
 */
package com.mivotor.assist.sdk.agent.commands;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;

public interface Command {

    public void execute(byte[] command, AEDParticipant source, AEDTopic topic);

}
