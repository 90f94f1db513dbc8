/*
 * Keeps an agent message's type exactly as given to the constructor, for getType to return
 * unchanged.
 */
package com.mivotor.assist.sdk.agent.messages;

/**
 * An agent message, read by its two-byte type; the expressions read the payload themselves.
 */
public class Message {

    private final int type;

    public Message(int type, byte[] payload) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
