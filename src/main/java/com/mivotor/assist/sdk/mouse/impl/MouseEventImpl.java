/*
 * Holds one mouse event's coordinates, type, sending agent id and time. The fields are set only in
 * the constructor and there are no setters, so an instance does not change after it is created.
 */
package com.mivotor.assist.sdk.mouse.impl;

import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;

public class MouseEventImpl implements MouseEvent {

    private int x, y;
    private MouseEventType type;
    private int sourceId;
    private long timeOfEvent;

    public MouseEventImpl(int x, int y, MouseEventType type, int sourceId, long timeOfEvent) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.sourceId = sourceId;
        this.timeOfEvent = timeOfEvent;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public MouseEventType getType() {
        return type;
    }

    public long getTimeOfEvent() { return timeOfEvent; }

    public int getSourceId() {
        return sourceId;
    }

}
