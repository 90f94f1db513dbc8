/*
 * Callbacks for annotation events: a new annotation with its sender text, the clearing of
 * annotations, and the start and end of an annotation context.
 */
package com.mivotor.assist.sdk.config.impl;

import com.mivotor.assist.sdk.core.Annotation;
import com.mivotor.assist.sdk.core.AnnotationContext;

/**
 * Allows access to annotation objects
 */
public interface AssistAnnotationListener {
    void newAnnotation(Annotation annotation, String from);

    void annotationsCleared();

    void annotationContextInitialised(AnnotationContext annotationContext);

    void annotationContextEnded(AnnotationContext annotationContext);
}
