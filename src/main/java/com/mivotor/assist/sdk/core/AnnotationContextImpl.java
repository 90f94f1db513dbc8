package com.mivotor.assist.sdk.core;

import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;

/**
 * Implementation of the {@link AnnotationContext}, delegates actions to the
 * {@link AssistAnnotationOverlay}.
 */
public class AnnotationContextImpl implements AnnotationContext {

    /**
     * When set to true, enabled annotation clearing.
     */
    private boolean clearAnnotations = true;

    /**
     * AnnotationOverlay.
     */
    private AssistAnnotationOverlay annotationOverlay;

    /**
     * Starts ACTIVE. destroy() moves it to ENDED, and it never returns to ACTIVE.
     */
    private ContextState contextState;

    private final Object lock = new Boolean(true);

    /**
     * Default constructor for {@link AnnotationContextImpl}.
     *
     * @param annotationOverlay - annotationOverlay
     */
    public AnnotationContextImpl(AssistAnnotationOverlay annotationOverlay) {
        this.annotationOverlay = annotationOverlay;
        this.contextState = ContextState.ACTIVE;
    }

    @Override
    /**
     * Set if to clear annotations
     *
     * @param clearAnnotations - clear annotations
     */
    public synchronized void setClearAnnotationsOnScreenChange(final boolean clearAnnotations) {
        // Every public method first checks the state under the lock and throws
        // IllegalStateException once the session has ended.
        synchronized (lock) {
            assertContextIsActive();
            this.clearAnnotations = clearAnnotations;
        }
    }

    @Override
    /**
     * Check
     *
     * @return true enabled false if not enabled
     */
    public synchronized boolean isClearAnnotationOnScreenChangeEnabled() {
        synchronized (lock) {
            assertContextIsActive();
            return clearAnnotations;
        }
    }

    @Override
    /**
     * Clear the annotation overlay
     */
    public synchronized void clearAnnotations() {
        // Only the state check holds the lock. The overlay call below runs after the lock is
        // released.
        synchronized (lock) {
            assertContextIsActive();
        }
        annotationOverlay.clearAllAnnotations();
    }

    /**
     * Forcing call from overlay function is acceptable, however if the user still holds the instance to
     * the context we can only rely on this state to check if they have tried to navigate away.
     */
    public synchronized void destroy() {
        // Clearing the overlay reference here lets a caller who still holds this context fail on
        // the state check instead of reaching a detached overlay.
        synchronized (lock) {
            contextState = ContextState.ENDED;
            annotationOverlay = null;
        }
    }

    /**
     * Checks for an active context.
     */
    private void assertContextIsActive() {
        if (contextState == ContextState.ENDED) {
            throw new IllegalStateException("The support session that this Annotation context was related to has ended.");
        }
    }

    public enum ContextState {
        ACTIVE,
        ENDED
    }
}
