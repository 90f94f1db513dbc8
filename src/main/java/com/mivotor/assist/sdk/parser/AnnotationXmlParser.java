/*
 * Turns one annotation XML string, whose root element must be a path tag, into an Annotation.
 * parse sets up a pull parser, readAnnotationXml checks the root and pulls the d, stroke,
 * stroke-width and stroke-opacity attributes, and createAnnotation converts each and builds the
 * AnnotationImpl with the raw XML kept alongside. Only malformed XML or another root tag throws;
 * an absent, empty or unparseable style value is logged where needed and passed on as null.
 */
package com.mivotor.assist.sdk.parser;

import android.graphics.Color;
import android.graphics.Path;
import android.util.Log;
import android.util.Xml;

import com.mivotor.assist.sdk.core.Annotation;
import com.mivotor.assist.sdk.core.AnnotationImpl;
import com.larvalabs.svgandroid.SVGParser;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AnnotationXmlParser {
    private static final String TAG = AnnotationXmlParser.class.getSimpleName();
    private static final String PATH_START_TAG = "path";

    private static final String LINE_PATH_ATT = "d";

    private static final String STROKE_COLOR_ATT = "stroke";
    private static final String STROKE_WIDTH_ATT = "stroke-width";
    private static final String STROKE_OPACITY_ATT = "stroke-opacity";

    /**
     * Null namespace, matching the disabled namespace processing, so tags and attributes are
     * looked up by plain name.
     */
    private static final String ns = null;

    public Annotation parse(String annotationXml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        Log.d(TAG, annotationXml);
        parser.setInput(new StringReader(annotationXml));
        // Moves to the first tag, skipping whitespace; the require check below then rejects
        // anything but an opening path tag.
        parser.nextTag();
        return readAnnotationXml(parser, annotationXml);
    }

    private Annotation readAnnotationXml(XmlPullParser parser, String annotationXml) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, PATH_START_TAG);

        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("Annotation Xml should start with Tag: " + PATH_START_TAG);
        }

        // getAttributeValue gives null for a missing attribute, which the converters turn into a
        // null field; only the root element is read, so child elements and later content are
        // ignored.
        String path = parser.getAttributeValue(ns, LINE_PATH_ATT);
        String strokeColour = parser.getAttributeValue(ns, STROKE_COLOR_ATT);
        String strokeWidth = parser.getAttributeValue(ns, STROKE_WIDTH_ATT);
        String strokeOpacity = parser.getAttributeValue(ns, STROKE_OPACITY_ATT);

        return createAnnotation(annotationXml, path, strokeColour, strokeWidth, strokeOpacity);
    }

    private Annotation createAnnotation(String annotationXml, String path, String strokeColour, String strokeWidth, String strokeOpacity) {
        Integer colour = parseColourFromString(strokeColour);
        Float width = parseStrokeWidthFromString(strokeWidth);
        Integer opacity = parseOpacityFromString(strokeOpacity);
        Path androidPath = SVGParser.parsePath(path);
        return new AnnotationImpl(annotationXml, androidPath, colour, width, opacity);
    }

    /**
     * Example: "2.5" gives 2.5f, an absent or empty value gives null, and "wide" is logged by
     * getFloatValue and gives null.
     */
    private Float parseStrokeWidthFromString(String strokeWidth) {
        if (stringIsNotNullOrEmpty(strokeWidth))
            return getFloatValue(STROKE_WIDTH_ATT, strokeWidth);

        return null;
    }

    private Integer parseOpacityFromString(String strokeOpacity) {
        if (stringIsNotNullOrEmpty(strokeOpacity)) {
            Float opacity = getFloatValue(STROKE_OPACITY_ATT, strokeOpacity);

            // parse failure has already been logged
            if (opacity == null)
                return null;

            // Maps the 0 to 1 opacity onto a 0 to 255 alpha by truncation: 0.5 gives 127 (127.5
            // cut down), 1 gives 255, while 1.2 or NaN fail the bounds and are logged as invalid.
            if (opacity >= 0 && opacity <= 1)
                return (int) (opacity * 255);
            else {
                Log.e(TAG, STROKE_OPACITY_ATT + " value is invalid - " + opacity);
                return null;
            }
        }

        return null;
    }

    private Float getFloatValue(String attribute, String floatString) {
        try {
            return Float.valueOf(floatString);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Parsing " + attribute + "=" + floatString + " failed.", e);
        }
        return null;
    }

    private Integer parseColourFromString(String colourString) {
        if (stringIsNotNullOrEmpty(colourString)) {
            try {
                // Accepts #RRGGBB, #AARRGGBB and the colour names Color knows; anything else
                // throws, is logged, and leaves the colour null.
                return Color.parseColor(colourString);
            }
            catch (IllegalArgumentException e) {
                Log.e(TAG, "Parsing " + STROKE_COLOR_ATT + " failed - "  + colourString, e);
            }
        }
        return null;
    }

    /**
     * Empty attribute values are treated the same as missing ones.
     */
    private boolean stringIsNotNullOrEmpty(String stringValue) {
        return stringValue != null && !stringValue.isEmpty();
    }
}
