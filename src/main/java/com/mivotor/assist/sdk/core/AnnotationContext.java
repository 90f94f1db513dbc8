package com.mivotor.assist.sdk.core;

/**
 * The {@link AnnotationContext} is associated with a support session. It provides control and
 * the ability to clear {@link Annotation}'s.
 */
public interface AnnotationContext {

    /**
     * If enabled, annotations will be automatically cleared when the on-screen
     * content changes (i.e. when a new screen is loaded, or a pop-up is closed/opened).
     * <p>
     * This value defaults to true.
     *
     * @param enable true to enable auto-clearing of annotations, false for contents to persist.
     */
    public void setClearAnnotationsOnScreenChange(final boolean enable);

    /**
     * Checks if annotations will be automatically cleared when the on-screen content changes
     * (i.e. when a new screen is loaded, or a pop-up is closed/opened).
     * <p>
     * This value defaults to true.
     *
     * @return true if auto-clearing is enabled, false otherwise.
     */
    public boolean isClearAnnotationOnScreenChangeEnabled();

    /**
     * Clears all annotations currently on the screen.
     */
    public void clearAnnotations();

}
