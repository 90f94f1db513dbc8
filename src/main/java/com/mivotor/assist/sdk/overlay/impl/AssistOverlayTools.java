/*
 * Static helpers that size and place overlays against the device screen. The usable area is 88% of
 * the screen width and 88% of the screen height minus the status bar. A bitmap or an overlay size
 * larger than that area in either direction is scaled by one factor, the smaller of the two
 * ratios, so its aspect ratio is kept. getCentreCoords places an image so that its centre is on
 * the display centre.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.mivotor.assist.sdk.core.ScreenHelper;

public final class AssistOverlayTools {

    private static String TAG = AssistOverlayTools.class.getSimpleName();

    private static final float DEVICE_SCREEN_SCALE = 0.88f;

    private AssistOverlayTools() {}

    public static Point getCentreCoords(Context context, Bitmap image) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);
        // For a 1080x1920 display and a 400x300 image, this gives (340, 810). An image larger than
        // the display gives negative coordinates.
        int xCoord = displaySize.x / 2 - image.getWidth() /2;
        int yCoord = displaySize.y / 2 - image.getHeight() /2;

        return new Point(xCoord, yCoord);
    }


    /**
     * On a 1080x1920 screen with a 60 px status bar, the limits are 950.4 by 1636.8. A 2000x1000
     * bitmap scales by min(0.4752, 1.6368) = 0.4752 to 950x475. A bitmap that fits is returned as
     * the same object.
     */
    public static Bitmap scaleBitmapIfTooBigToDisplayOnDevice(Context context, Bitmap image) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int statusBarHeight = ScreenHelper.getStatusBarHeight(context);

        float deviceWidth = DEVICE_SCREEN_SCALE * displayMetrics.widthPixels;
        float deviceHeight = DEVICE_SCREEN_SCALE * (displayMetrics.heightPixels - statusBarHeight);

        //If bitmap width / height is bigger than device screen, shrink
        if (imageIsTooBigForDevice(imageWidth, imageHeight, deviceWidth, deviceHeight)) {
            image = scaleBitmapToScreenSize(image, imageWidth, imageHeight, deviceWidth, deviceHeight);
        }

        return image;
    }

    private static boolean imageIsTooBigForDevice(int imageWidth, int imageHeight,
                                                  float deviceWidth, float deviceHeight) {
        // The comparison is strict, so a size exactly equal to the limit counts as fitting.
        return imageWidth > deviceWidth || imageHeight > deviceHeight;
    }

    private static Bitmap scaleBitmapToScreenSize(Bitmap image,
                                                  int imageWidth, int imageHeight,
                                                  float deviceWidth, float deviceHeight) {
        Log.i(TAG, "Bitmap image is bigger than device screen - resizing image");
        Log.i(TAG, "Bitmap width="+imageWidth+", height="+imageHeight);

        float scaleWidth = deviceWidth / imageWidth;
        float scaleHeight = deviceHeight / imageHeight;
        float scale = Math.min(scaleWidth, scaleHeight);
        // Casting to int truncates, so the result never exceeds the limit.
        int width = (int) (imageWidth * scale);
        int height = (int) (imageHeight * scale);

        Log.i(TAG, "Bitmap image scaled width="+width+", height="+height);

        // Filtering is off, so scaling uses nearest-neighbour sampling.
        return Bitmap.createScaledBitmap(image, width, height, false);
    }

    /**
     * Checks whether an overlay of the given size is too big for the device screen.
     * @return Whether to scale the overlay; if so, scaledWidthHeight holds the new width and height
     */
    public static boolean overlayShouldBeScaledDown(int width, int height, Context context, int[] scaledWidthHeight) {
        // scaledWidthHeight must hold at least two entries. It is written only when this returns
        // true and is otherwise left unchanged.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int statusBarHeight = ScreenHelper.getStatusBarHeight(context);

        float deviceWidth = DEVICE_SCREEN_SCALE * displayMetrics.widthPixels;
        float deviceHeight = DEVICE_SCREEN_SCALE * (displayMetrics.heightPixels - statusBarHeight);

        //If width / height bigger than device screen, shrink
        if (imageIsTooBigForDevice(width, height, deviceWidth, deviceHeight)) {
            float scaleWidth = deviceWidth / width;
            float scaleHeight = deviceHeight / height;
            float scale = Math.min(scaleWidth, scaleHeight);

            width = (int) (width * scale);
            height = (int) (height * scale);

            scaledWidthHeight[0] = width;
            scaledWidthHeight[1] = height;

            return true;
        }

        return false;
    }
}
