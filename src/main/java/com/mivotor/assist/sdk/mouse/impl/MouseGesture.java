/*
 * Contract for handling the events of one mouse gesture, one at a time.
 */
package com.mivotor.assist.sdk.mouse.impl;

import com.mivotor.assist.sdk.mouse.MouseEvent;

public interface MouseGesture {

    void handleMouseGesture(MouseEvent event);

}
