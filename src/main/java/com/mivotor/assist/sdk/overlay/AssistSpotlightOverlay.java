/*
 * Overlay that also implements AssistInternalListener and shows a spotlight at an x, y position.
 */
package com.mivotor.assist.sdk.overlay;

import com.mivotor.assist.sdk.core.AssistInternalListener;

public interface AssistSpotlightOverlay extends AssistOverlay, AssistInternalListener {

    void showSpotlight(int xLocation, int yLocation);

}
