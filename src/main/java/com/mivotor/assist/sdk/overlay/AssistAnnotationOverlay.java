/*
 * Declares an overlay that hosts an annotation drawing view, clears annotations for one topic or
 * for all topics, and holds an annotation context along with the app listener supplied with it. A
 * registered AssistAnnotationOverlayListener is told when all annotations have been cleared.
 */
package com.mivotor.assist.sdk.overlay;

import com.mivotor.assist.sdk.config.impl.AssistAnnotationListener;
import com.mivotor.assist.sdk.core.AnnotationContextImpl;
import com.mivotor.assist.sdk.core.AnnotationDrawableView;

public interface AssistAnnotationOverlay extends AssistOverlay {

    void setAnnotationListener(AssistAnnotationOverlayListener listener);

    boolean isClearAnnotationOnScreenChangeEnabled();

    void clearAnnotationForTopic(int topicID);

    void clearAllAnnotations();

    AnnotationDrawableView getAnnotationView();

    void setAnnotationContext(final AnnotationContextImpl annotationContext,
                              final AssistAnnotationListener appAnnotationListener);

    AnnotationContextImpl getAnnotationContext();
}
