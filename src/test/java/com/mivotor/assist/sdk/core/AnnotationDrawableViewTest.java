/*
 * Checks that clearing one annotation topic while another thread keeps adding annotations to a
 * different topic completes without throwing. The view is laid out and topic 1 is filled before
 * the second thread starts, so every clear has existing drawing to repaint while the list keeps
 * growing.
 */
package com.mivotor.assist.sdk.core;

import android.graphics.Color;
import android.graphics.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The view that holds and paints the agent's annotations.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationDrawableViewTest {

    @Test
    public void aTopicClearRedrawsWhileAnotherThreadDraws() throws Exception {
        AnnotationDrawableView view = new AnnotationDrawableView(RuntimeEnvironment.getApplication());
        // Gives the view a 100×100 size, so drawing and redrawing have a real area to paint into.
        view.layout(0, 0, 100, 100);
        Path path = new Path();
        path.lineTo(50, 50);
        Annotation annotation = new AnnotationImpl("<path/>", path, Color.RED, 4f, 255);
        // Two hundred annotations already on topic 1 mean that clearing topic 2 must repaint a
        // long list from the start.
        for (int i = 0; i < 200; i++) {
            view.drawNewAnnotation(annotation, "agent", 1);
        }

        // Topic 1 grows on another thread while clearing topic 2 repaints it.
        Thread drawing = new Thread(() -> {
            for (int i = 0; i < 5000; i++) {
                view.drawNewAnnotation(annotation, "agent", 1);
            }
        });
        drawing.start();
        // Clearing topic 2 removes none of topic 1, so each of these 50 calls repaints what topic
        // 1 holds while the other thread is still adding to it.
        for (int i = 0; i < 50; i++) {
            view.clearDrawingForTopic(2);
        }
        // Apart from the join, there is no assertion. The test passes when the clearing loop on
        // this thread throws nothing.
        drawing.join();
    }
}
