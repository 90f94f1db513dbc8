/*
 * Declares an overlay that takes mouse events and string data to display, and reports view changes
 * to a listener.
 */
package com.mivotor.assist.sdk.overlay;

import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener;

public interface AssistInteractiveOverlay extends AssistOverlay {

    void onMouseEvent(MouseEvent mouseEvent);

    void setOnViewChangedListener(AssistOnViewChangedListener assistOnViewChangedListener);

    void displayData(String dataToDisplay);
}
