/*
 * Callback fired after an annotation overlay has cleared all of its annotations.
 */
package com.mivotor.assist.sdk.overlay;

public interface AssistAnnotationOverlayListener {

    void onAnnotationsCleared();
}
