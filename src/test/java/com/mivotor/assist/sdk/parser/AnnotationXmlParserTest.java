/*
 * Parses one path element with AnnotationXmlParser and checks the Annotation's path bounds and its
 * stroke colour, width and opacity. Native graphics mode makes Path.computeBounds return real
 * bounds. Missing, empty or unreadable stroke attributes each fall back to red, width 3 and
 * opacity 255. A root element other than path raises XmlPullParserException.
 */
package com.mivotor.assist.sdk.parser;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.RectF;

import com.mivotor.assist.sdk.core.Annotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The agent's 2002 draw message: path data and stroke attributes, and the defaults for those
 * missing or unreadable.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationXmlParserTest {

    private final AnnotationXmlParser parser = new AnnotationXmlParser();

    @Test
    public void readsThePathAndItsStroke() throws Exception {
        Annotation annotation = parser.parse(
                "<path d=\"M10 20 L200 100\" stroke=\"#00ff00\" stroke-width=\"4.5\" stroke-opacity=\"0.5\"/>");

        RectF bounds = new RectF();
        annotation.getPath().computeBounds(bounds, true);
        // The line from (10, 20) to (200, 100) spans exactly this rectangle.
        assertEquals(new RectF(10, 20, 200, 100), bounds);
        assertEquals(Color.GREEN, annotation.getStrokeColour());
        assertEquals(4.5f, annotation.getStrokeWidth(), 0);
        // An opacity of 0.5 becomes 127: 0.5 times 255 is 127.5, and the fraction is dropped.
        assertEquals(127, annotation.getStrokeOpacity());
        // A named colour is accepted, a missing width alone takes the default 3, and opacity 0
        // stays 0 instead of taking the default.
        assertStroke(Color.BLUE, 3, 0, parser.parse("<path d=\"M0 0 L5 5\" stroke=\"blue\" stroke-opacity=\"0\"/>"));
    }

    @Test
    public void missingOrUnreadableAttributesGiveAnOpaqueRedStrokeThreeWide() throws Exception {
        assertStroke(Color.RED, 3, 255, parser.parse("<path d=\"M0 0 L5 5\"/>"));
        assertStroke(Color.RED, 3, 255, parser.parse(
                "<path d=\"M0 0 L5 5\" stroke=\"#0g0\" stroke-width=\"wide\" stroke-opacity=\"1.5\"/>"));
        // Empty attribute values are handled the same way as missing ones.
        assertStroke(Color.RED, 3, 255, parser.parse("<path d=\"M0 0 L5 5\" stroke=\"\" stroke-width=\"\" stroke-opacity=\"\"/>"));
    }

    @Test(expected = XmlPullParserException.class)
    public void aRootOtherThanPathIsRefused() throws Exception {
        parser.parse("<line x1=\"0\" y1=\"0\" x2=\"5\" y2=\"5\"/>");
    }

    private static void assertStroke(int colour, float width, int opacity, Annotation annotation) {
        assertEquals(colour, annotation.getStrokeColour());
        assertEquals(width, annotation.getStrokeWidth(), 0);
        assertEquals(opacity, annotation.getStrokeOpacity());
    }
}
