package com.mivotor.assist.sdk.mouse;

/**
 * Should be used to receive mouse events forwarded from the Agent
 */
public interface OnMouseEventListener {

    /**
     * Called with a mouse event forwarded from the Agent
     * @param event MouseEvent with x and y coords of event and type of event
     * @return boolean indicating whether click event has been processed - true if it has been
     */
    boolean onMouseEvent(MouseEvent event);
}
