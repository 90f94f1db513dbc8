package com.mivotor.assist.sdk.call.overlay.impl;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Calculates the scaled size of the the video overlay based on the device screen size.
 */
public final class AgentVideoSizeScaler {

    /**
     * The base width of the video view, in DP.
     */
    private static final int BASE_VIDEO_WIDTH_DP = 234;

    /**
     * The base height of the video view, in DP.
     */
    private static final int BASE_VIDEO_HEIGHT_DP = 176;

    /**
     * The base screen dimension in DP. Used to calculate the scaling factor based on the
     * given device screen size.
     */
    private static final float BASE_SCREEN_MAX_DIMENSION_DP = 960f;

    /**
     * @param context the context from which a DisplayMetrics can be derived.
     * @return the required size of the video
     */
    public static Point getVideoSize(Context context) {
        // Worked example: 1920x1080 px at density 3 is 640x360 dp, giving a scale of 640/960 ≈
        // 0.667. The video becomes 156x117 dp, which is 468x351 px.
        float scale = getScaleFactorForDevice(context);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The cast truncates the scaled dp value, so 234 * 0.667 ≈ 156.08 becomes 156.
        int videoWidthDp = (int)(BASE_VIDEO_WIDTH_DP * scale);
        int videoHeightDp = (int)(BASE_VIDEO_HEIGHT_DP * scale);

        int videoWidthPx = convertDpToPixels(displayMetrics, videoWidthDp);
        int videoHeightPx = convertDpToPixels(displayMetrics, videoHeightDp);

        return new Point(videoWidthPx, videoHeightPx);
    }

    /**
     * Convert Density independent Pixels into pixels
     *
     * @param displayMetrics
     *      A populated DisplayMetrics object used to convert the DPs into pixels.
     *
     * @param dpValue
     *      The amount of pixels represented in an unscaled DP value.
     *
     * @return the scaled amount of pixels.
     */
    private static int convertDpToPixels(DisplayMetrics displayMetrics, int dpValue) {
        // The pixel result is truncated, not rounded.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dpValue, displayMetrics);
    }

    /**
     * Determines the largest dimension (horizontally or vertically) of the screen to determine
     * how much size scaling is needed for the video overlay view.
     *
     * @param context
     *       The context from which a DisplayMetrics object can be read to get the total
     *       amount of pixels across the width and height.
     *
     * @return a float indicating the scale factor.
     */
    private static float getScaleFactorForDevice(Context context) {
        //Work out the scale factor by using width and height of the screen from the density independent
        // pixel values
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        float widthDp = displayMetrics.widthPixels / displayMetrics.density;
        float heightDp = displayMetrics.heightPixels / displayMetrics.density;

        float largestDimensionDp;

        // Taking the larger side keeps the result the same in portrait and landscape, since
        // widthPixels and heightPixels swap on rotation.
        if (widthDp > heightDp) {
            largestDimensionDp = widthDp;
        } else {
            largestDimensionDp = heightDp;
        }

        // The scale is 1.0 for a 960 dp screen. It is not clamped, so larger screens give a video
        // above the base size and smaller ones give less.
        return largestDimensionDp / BASE_SCREEN_MAX_DIMENSION_DP;
    }
}
