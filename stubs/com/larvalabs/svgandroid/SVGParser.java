/* Stand-in for svgandroid's SVGParser: a plain local replacement, not the real library. */
package com.larvalabs.svgandroid;

import android.graphics.Path;
import android.util.PathParser;

/**
 * Turns SVG path data into a Path, using the framework's own path-data parser.
 */
public class SVGParser {

    public static Path parsePath(String pathData) {
        return PathParser.createPathFromPathData(pathData);
    }
}
