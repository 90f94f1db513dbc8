package com.mivotor.assist.sdk.screen.impl;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Analyses screen chunks to determine whether they have changed
 * significantly.
 */
public final class ChunkChangeAnalyser {

    /** Only every NNth pixel per pixel line is checked. */
    private static final int PIXEL_CHECK_SCALE = 3;

    /** Checking delta of red/green/blue in each pixel RGB value. */
    private static final int NUM_OF_COLORS_TO_CHECK = 3;

    /** Tolerance for value change in any given RGB value. */
    private static final int RGB_VALUE_TOLERANCE = 4;

    private ChunkChangeAnalyser() {
        // Utility class
    }

    /**
     * This comparison is intentionally rough and quick, as it may run
     * frequently in the client.
     *
     * Samples every PIXEL_CHECK_SCALE-th pixel of each line and sums the absolute
     * differences of the red, green and blue components over the sampled
     * pixels. Returns true as soon as that running sum exceeds a small
     * tolerance per sampled component. Also returns true if either of the
     * chunks to be compared is null.
     *
     * @param chunk1
     *            Chunk to be compared with chunk 2.
     * @param chunk2
     *            Chunk to be compared with chunk 1.
     * @return Whether or not the compared chunks have changed significantly.
     */
    public static boolean chunkHasChangedSignificantly(Bitmap chunk1, Bitmap chunk2) {
        if (chunk1 != null && chunk2 != null) {
            int redSum = 0, greenSum = 0, blueSum = 0;
            int xOffset = 0;
            // Only chunk1's size bounds the loops, so chunk2 must be at least as large, or
            // getPixel throws for a pixel outside chunk2.
            int chunkHeight = chunk1.getHeight();
            int chunkWidth = chunk1.getWidth();

            // Tolerance for total sum of all RGB values across the the sample
            // pixels.
            // i.e. Number of pixels examined * NUM_OF_COLORS_TO_CHECK *
            // RGB_VALUE_TOLERANCE.
            long threshold = ((long) ((chunkWidth * chunkHeight) / PIXEL_CHECK_SCALE)) * NUM_OF_COLORS_TO_CHECK
                    * RGB_VALUE_TOLERANCE;

            // For a 40 by 40 chunk the threshold above is 1600 / 3 = 533 sampled pixels (integer
            // division), times 3 colours times 4, giving 6396.
            long colourDiff = 0;

            for (int y = 0; y < chunkHeight; y++) {
                for (int x = 0; x < chunkWidth; x += PIXEL_CHECK_SCALE) {
                    // On odd pixel lines the sampled pixels are shifted by one.
                    xOffset = y % 2 == 0 ? 0 : 1;

                    // Keep the sampled pixel within the chunk.
                    if (y >= chunkHeight || x + xOffset >= chunkWidth) {
                        break;
                    }

                    // Even lines sample x = 0, 3, 6 and odd lines x = 1, 4, 7, so neighbouring
                    // lines test different columns.
                    int pixel1 = chunk1.getPixel(x + xOffset, y);
                    int pixel2 = chunk2.getPixel(x + xOffset, y);

                    // Accumulate absolute differences between RGB components, so a darker pixel
                    // or components moving apart add to the change instead of cancelling it.
                    redSum += Math.abs(Color.red(pixel2) - Color.red(pixel1));
                    greenSum += Math.abs(Color.green(pixel2) - Color.green(pixel1));
                    blueSum += Math.abs(Color.blue(pixel2) - Color.blue(pixel1));

                    // The sums are kept across all sampled pixels, so the test is on the running
                    // total, not on the current pixel alone.
                    colourDiff = redSum + greenSum + blueSum;

                    if (colourDiff > threshold) {
                        return true;
                    }
                }
            }

            // Reached only when the running total never went above the threshold.
            return false;
        }

        // We assume the frames have changed if one of the chunks is null.
        return true;
    }
}
