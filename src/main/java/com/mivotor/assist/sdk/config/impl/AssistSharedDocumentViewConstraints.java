/*
 * Immutable set of four edge margins, fixed at construction and read back through accessors named
 * after each edge.
 */
package com.mivotor.assist.sdk.config.impl;

/**
 * Margins, in pixels, that a shared document's view keeps from each edge of the screen.
 */
public class AssistSharedDocumentViewConstraints {

    private final int leftMargin;
    private final int topMargin;
    private final int rightMargin;
    private final int bottomMargin;

    /**
     * Arguments come in left, top, right, bottom order, and all four are ints, so swapping two
     * still compiles without complaint.
     */
    public AssistSharedDocumentViewConstraints(int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        this.leftMargin = leftMargin;
        this.topMargin = topMargin;
        this.rightMargin = rightMargin;
        this.bottomMargin = bottomMargin;
    }

    public int leftMargin() {
        return leftMargin;
    }

    public int topMargin() {
        return topMargin;
    }

    public int rightMargin() {
        return rightMargin;
    }

    public int bottomMargin() {
        return bottomMargin;
    }
}
