/*
 * Contract for one message matcher. interpret returns true only when it has recognised and handled
 * the bytes, and that ends the dispatch.
 */
package com.mivotor.assist.sdk.agent.messages;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;

public interface Expression {

    boolean interpret(byte[] bytes, AEDParticipant source, AEDTopic topic);

}
