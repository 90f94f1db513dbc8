package com.mivotor.assist.sdk.mouse;

/**
 * A mouse event forwarded from an Agent: position, type, the sending Agent's id and its time.
 */
public interface MouseEvent {

    /**
     * @return The x coordinate of the event
     */
    int getX();

    /**
     *
     * @return The y coordinate of the event
     */
    int getY();

    /**
     *
     * @return The type of the event
     */
    MouseEventType getType();

    /**
     *
     * @return The source Id of the event, must match one of the Agent Ids
     */
    int getSourceId();

    /**
     *
     * @return The time that the mouse event occurred
     */
    long getTimeOfEvent();
}
