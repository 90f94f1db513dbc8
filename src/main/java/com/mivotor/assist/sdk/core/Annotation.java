package com.mivotor.assist.sdk.core;

import android.graphics.Path;

/**
 * Interface to represent an Annotation
 */
public interface Annotation {

    /**
     * Returns a path associated with this Annotation, this is a path related to the Android
     * view classes.
     *
     * @return the path associated with this Annotation.
     */
    public Path getPath();

    /**
     * Returns the stroke colour of this Annotation.
     *
     * @return the stroke colour associated with this Annotation.
     */
    public int getStrokeColour();

    /**
     * Returns the opacity of this Annotation, this is a value between 0 (fully transparent)
     * and 255 (fully opaque).
     *
     * @return the opacity associated with this Annotation.
     */
    public int getStrokeOpacity();

    /**
     * Returns the stroke width of this Annotation.
     *
     * @return the stroke width associated with this Annotation.
     */
    public float getStrokeWidth();
}
