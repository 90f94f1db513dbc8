/*
 * Holds one annotation stroke: an Android Path, the XML string it came with, and stroke colour,
 * width and opacity, with fixed defaults for any null style argument.
 */
package com.mivotor.assist.sdk.core;

import android.graphics.Path;

/**
 * Default implementation of the {@link Annotation} interface.
 */
public class AnnotationImpl implements Annotation {

    /**
     * Opaque red as an ARGB colour int, used when no colour is given.
     */
    private static final int DEFAULT_COLOUR = 0xFFFF0000;
    private static final float DEFAULT_WIDTH = 3;
    /**
     * 255 is fully opaque on the 0–255 scale that Annotation documents for opacity.
     */
    private static final int DEFAULT_OPACITY = 255;

    private final int strokeColour;
    private final float strokeWidth;
    private final int strokeOpacity;
    private final Path androidPath;
    private final String annotationXml;

    /**
     * Construct an {@link AnnotationImpl}.
     */
    public AnnotationImpl(String annotationXml, Path androidPath, Integer strokeColour, Float strokeWidth, Integer strokeOpacity) {
        this.annotationXml = annotationXml;
        this.androidPath = androidPath;

        this.strokeColour = (strokeColour != null) ? strokeColour : DEFAULT_COLOUR;
        this.strokeWidth = (strokeWidth != null) ? strokeWidth : DEFAULT_WIDTH;
        this.strokeOpacity = (strokeOpacity != null) ? strokeOpacity : DEFAULT_OPACITY;
    }

    @Override
    public Path getPath() {
        return androidPath;
    }

    @Override
    public int getStrokeColour() {
        return strokeColour;
    }

    @Override
    public int getStrokeOpacity() {
        return strokeOpacity;
    }

    @Override
    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Returns the annotationXml constructor argument as given; it is not rebuilt from the Path.
     */
    public String getSvgXmlPath() {
        return annotationXml;
    }
}
