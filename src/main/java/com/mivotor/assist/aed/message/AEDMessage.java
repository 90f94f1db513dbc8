package com.mivotor.assist.aed.message;

/**
 * Invoked whenever the Assist SDK receives a message of a particular type.
 */
public interface AEDMessage {

    /**
     * Receives a message of a type appropriate to this message.
     *
     * @param messageType the message type
     * @param topicId the ID of the topic in which this message was received
     * @param sourceId the ID of the user who sent this message
     * @param message the additional body of this message
     * @return {@code true}, if the message type was handled by this message
     */
    boolean invoke(int messageType, int topicId, int sourceId, byte[] message);
}
