package com.mivotor.assist.sdk.mouse;

/**
 * The mouse event types corresponding to the in-browser events
 */
public enum  MouseEventType {

    /**
     * Each value maps to one MotionEvent action in the dispatchers: down, up, move.
     */
    MOUSE_DOWN,
    MOUSE_UP,
    MOUSE_MOVE
    
}
