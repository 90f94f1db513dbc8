package com.mivotor.assist.sdk.screen.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.permissions.PermissionChecker;
import com.mivotor.assist.sdk.window.ScreenShareWindow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Captures and delivers screen shots so that they can be passed down the wire
 * for Co-Browse.
 *
 */
public class ScreenShotCapturer {

    private static final String TAG = ScreenShotCapturer.class.getSimpleName();
    private final ScreenShareWindow screenShareWindow;
    /**
     * These rectangles are reused for every view in a capture, so each holds valid values only
     * just after it is filled.
     */
    private final Rect nonPrivateViewRect = new Rect();
    private final Rect privateViewRect = new Rect();
    private final Rect viewsIntersectRect = new Rect();
    private final Rect maskRect = new Rect();
    /**
     * Made on first use in processNonMaskedView and cleared in takeScreenshot; it only ever wraps
     * the current screenshot.
     */
    private Canvas canvas;
    /**
     * Set once any visited child is shown and never reset, so an instance serves one capture;
     * handleMessage makes a new one for each screenshot.
     */
    private boolean viewsAreShown = false;
    private final PermissionChecker permissionsChecker;

    /**
     * Constructor
     *
     * @param context           The context used for permission checks.
     * @param screenShareWindow The shared screen window related to this screen shot.
     */
    public ScreenShotCapturer(final Context context, final ScreenShareWindow screenShareWindow) {
        this.screenShareWindow = screenShareWindow;
        this.permissionsChecker = new PermissionChecker(context);
    }

    /**
     * Takes a screen shot of the given Activity and returns it wrapped in a Bitmap.
     *
     * @param activity A reference to the activity to take the screenshot of.
     * @throws Throwable an exception
     * @return A Bitmap of the given activity.
     */
    public Bitmap takeScreenshot(final Activity activity) throws Throwable {
        // The whole decor view is captured, and the strip at the top, status bar height tall, is
        // cropped off below.
        final View rootContentView = activity.getWindow().getDecorView();
        final Bitmap bmp = captureScreen(rootContentView);
        if (bmp != null) {
            // If a status bar exists it will be at the top of the screen.
            int statusBarHeight = 0;
            // resourceId is 0 when the platform has no such dimen, and then no rows are cropped.
            final int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen",
                    "android");
            if (resourceId > 0) {
                statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
            }

            // We remove the status bar from the screenshot as we don't want to
            // send information about it to the agent.
            final Bitmap finalImage = Bitmap.createBitmap(bmp, 0, statusBarHeight, bmp.getWidth(), bmp.getHeight() - statusBarHeight, null, true);
            // The canvas drew into the uncropped bitmap, so it is cleared together with that
            // bitmap.
            bmp.recycle();
            canvas = null;
            return finalImage;
        }

        return null;
    }

    /**
     * Captures the screen and returns a screen shot of it.
     *
     * @param contentView The root of the view hierarchy.
     * @return The screen shot or null if a screen shot isn't available yet.
     */
    private Bitmap captureScreen(final View contentView) {
        Bitmap screenShot = null;

        // The bar is made transparent for the capture and restored in finally, even when the
        // capture throws.
        final StatusBar statusBar = new StatusBar(getWindow(contentView));
        statusBar.hide();

        try {
            // The screen shot is only used if at least one view was found
            // to be shown while drawing the permission masks.
            final Bitmap screenCapture = getScreenShot(contentView);
            drawPermissionMasks(contentView, screenCapture);

            // A capture with no shown view is dropped and null is returned, which handleMessage
            // treats as a skipped frame.
            if (!isApplicationInBackground()) {
                screenShot = screenCapture;
            }
        } catch (final Exception ex) {
            // Any failure, such as a null drawing cache, a root that is not a ViewGroup, or a mask
            // outside the bitmap, gives null instead of an exception.
            ex.printStackTrace();
        } finally {
            statusBar.show();
        }
        return screenShot;
    }

    /**
     * Tries to retrieve the window associated with the given view.
     * Catches and suppresses all exceptions.
     *
     * @param contentView The view with the window of interest attached to it.
     * @return The window that contentView is attached to. May be null.
     */
    protected Window getWindow(final View contentView) {
        Window window = null;
        try {
            // A missing or unreadable field gives a null window, and StatusBar then leaves the bar
            // alone.
            window = getWindowFromField(contentView);
        } catch (final Exception ex) {
            window = null;
        }
        return window;
    }

    /** Flag as to whether getWindowFromField should be run. */
    protected static boolean getWindowFromStaticClass = true;

    /**
     * Tries to retrieve the window associated with the given view.
     *
     * @param contentView The view with the window of interest attached to it.
     * @return The window that contentView is attached to. May be null.
     * @throws NoSuchFieldException if the field isn't available
     * @throws IllegalAccessException If the field cannot be accessed.
     */
    protected Window getWindowFromField(final View contentView) throws NoSuchFieldException, IllegalAccessException {
        Window result = null;

        // When the flag is false no lookup is made and null is returned.
        if (getWindowFromStaticClass) {
            // Read the private 'mWindow' field of the view by reflection.
            final Field finder = contentView.getClass().getDeclaredField("mWindow");
            finder.setAccessible(true);
            result = (Window) finder.get(contentView);
        }
        return result;
    }

    /**
     * Tests if the application is currently in the foreground or not. True if we
     * haven't found any visible views in the content view.
     *
     * @return Whether the application is currently in the background or not.
     */
    private boolean isApplicationInBackground() {
        if (viewsAreShown) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns a screen shot of the given view, taken from its drawing cache.
     *
     * @param view The {@link View} to take the screen shot of.
     * @return Bitmap of the view.
     * @throws Exception Exception
     */
    @SuppressWarnings("deprecation")
    private Bitmap getScreenShot(final View view) throws Exception {
        Bitmap screenshotImage = null;

        // Caching must be on for buildDrawingCache to produce a bitmap.
        view.setDrawingCacheEnabled(true);

        // Build and read from the drawing cache.
        view.buildDrawingCache();

        final Bitmap drawingCache = view.getDrawingCache();

        // The cache is copied before caching is switched off, because switching it off discards
        // the cached bitmap. A null cache makes this copy throw.
        screenshotImage = Bitmap.createBitmap(drawingCache);
        view.setDrawingCacheEnabled(false);

        return screenshotImage;
    }

    /**
     * Draws masks over the views that the agents in the co-browse may not see.
     *
     * Based on the viewable permissions shared by all agents allowed in the
     * co-browse, it scans the view hierarchy looking for views that need to
     * be covered with a mask.
     *
     * @param view       The view to search through to detect whether the agent can see a
     *                   permissions marker.
     * @param screenShot the screen shot
     */
    private void drawPermissionMasks(final View view, final Bitmap screenShot) {
        final List<View> alreadyMaskedArea = new ArrayList<View>();

        // Get the list of agents that are allowed in the co-browse.
        final List<Agent> allowedAgents;
        if (screenShareWindow != null) {
            allowedAgents = screenShareWindow.getAgentsAllowedInCobrowse();
        } else {
            allowedAgents = new ArrayList<Agent>();
        }

        final Set<String> viewableAgentPermissions = permissionsChecker.intersectAgentsViewablePermissions(allowedAgents);
        // The root must be a ViewGroup; any other view makes the cast throw and the capture is
        // dropped.
        final ViewGroup viewGroup = (ViewGroup) view;
        drawMaskedAndUnMaskedViews(viewGroup, screenShot, alreadyMaskedArea, viewableAgentPermissions);
    }

    /**
     * Draws the screen shot by replacing the masked area from the agent's
     * device with a black rectangle.
     *
     * @param rootView                          Search for child view permission markers inside this rootView.
     * @param screenShot                        The screen shot with the masked views drawn on
     * @param alreadyMaskedArea                 The masked area to skip when drawing the screen shot
     * @param agentsIntersectedViewablePermissions the currently set viewable agent permissions, the intersection
     *                                          of all Agents with visibility in the current session.
     */
    private void drawMaskedAndUnMaskedViews(
            final ViewGroup rootView,
            final Bitmap screenShot,
            final List<View> alreadyMaskedArea,
            final Set<String> agentsIntersectedViewablePermissions) {
        // Children are visited in drawing order, so a child visited later draws above earlier
        // siblings and may cover a mask drawn for them.
        for (int i = 0; i < rootView.getChildCount(); i++) {
            final View aView = rootView.getChildAt(i);

            // This is the best way we can tell whether the application is in
            // the background or not.
            if (aView.isShown()) {
                viewsAreShown = true;
            }

            // A shown view is masked when it has the private tag, or a marker outside the shared
            // permission set. Its children are not visited, so its whole visible area is covered.
            if ((PermissionChecker.isPrivateTagSet(aView) || !permissionsChecker.isPermissionMarkerInPermissionSet(aView, agentsIntersectedViewablePermissions))
                    && aView.isShown()) {
                final boolean hasVisiblePortion = aView.getGlobalVisibleRect(maskRect);
                // A view with no visible part is neither masked nor recorded.
                if (hasVisiblePortion) {
                    alreadyMaskedArea.add(aView);
                    drawMaskOnScreenShot(screenShot, maskRect);
                }

            } else if (aView.isShown()) {
                processNonMaskedView(screenShot, alreadyMaskedArea, aView, agentsIntersectedViewablePermissions);

            } else if (aView instanceof ViewGroup) {
                drawMaskedAndUnMaskedViews((ViewGroup) aView, screenShot, alreadyMaskedArea, agentsIntersectedViewablePermissions);
            }
        }
    }

    /**
     * Draws a mask at the specified co-ordinates of the rect.
     *
     * @param screenShot The screenshot to draw the mask on.
     * @param maskRect   The rectangular mask.
     */
    private void drawMaskOnScreenShot(final Bitmap screenShot, final Rect maskRect) {
        final int maskWidth = maskRect.width();
        final int maskHeight = maskRect.height();
        // Java zero-fills the array, so every masked pixel becomes 0, transparent black. maskRect
        // holds window coordinates used directly as bitmap coordinates, and setPixels throws if it
        // reaches past the bitmap.
        final int[] maskPixels = new int[maskWidth * maskHeight];
        screenShot.setPixels(maskPixels, 0, maskWidth, maskRect.left, maskRect.top, maskWidth, maskHeight);
    }

    /**
     * Exclude the common area between a masked and the non masked window from
     * being masked.
     *
     * @param screenShot              the screen shot of the application which has this view hierarchy.
     * @param alreadyMaskedArea       The areas that should be masked by the agents device
     * @param aView                   the non masked view
     * @param agentsIntersectedViewablePermissions the currently set viewable agent permissions, the intersection
     *                                             of all Agents with visibility in the current session.
     */
    private void processNonMaskedView(
            final Bitmap screenShot,
            final List<View> alreadyMaskedArea,
            final View aView,
            final Set<String> agentsIntersectedViewablePermissions) {
        final int alreadyMaskedAreaSize = alreadyMaskedArea.size();
        // Where this later-drawn view overlaps an earlier masked one, the overlap is painted back
        // from this view's own cache, since on screen it lies on top.
        for (int j = 0; j < alreadyMaskedAreaSize; j++) {
            final View privateView = alreadyMaskedArea.get(j);
            final boolean hasVisibleRect = aView.getGlobalVisibleRect(nonPrivateViewRect);
            if (hasVisibleRect) {
                privateView.getGlobalVisibleRect(privateViewRect);
                aView.getGlobalVisibleRect(nonPrivateViewRect);
                final boolean viewsIntersect = viewsIntersectRect.setIntersect(nonPrivateViewRect, privateViewRect);
                if (viewsIntersect) {
                    // Created lazily, so a capture with no overlaps never makes a canvas.
                    if (canvas == null) {
                        canvas = new Canvas(screenShot);
                    }
                    drawNonMaskedViewIntersectionOnScreen(canvas, aView, nonPrivateViewRect, viewsIntersectRect);
                }
            }
        }
        // Draw the sub-views of aView if it is a ViewGroup
        if (aView instanceof ViewGroup) {
            // Children are handled after this view's own overlaps, so their pixels end up on top,
            // as on screen.
            drawMaskedAndUnMaskedViews((ViewGroup) aView, screenShot, alreadyMaskedArea, agentsIntersectedViewablePermissions);
        }
    }

    /**
     * Draws the part of a view that lies in the given intersection onto the canvas.
     *
     * @param canvas           The canvas whose bitmap will be modified
     * @param aView            The view to be drawn
     * @param nonPrivateRect   The visible rectangular space of the non masked view, clipped by its parents
     * @param privateViewIntersectNonPrivateViewRect The rectangular space of the intersection between the masked view and the non masked view.
     */
    @SuppressWarnings("deprecation")
    private void drawNonMaskedViewIntersectionOnScreen(final Canvas canvas, final View aView, final Rect nonPrivateRect, final Rect privateViewIntersectNonPrivateViewRect) {
        // Draw only when width and height are 1 or greater. 0 will cause problems
        if (privateViewIntersectNonPrivateViewRect.width() > 0 && privateViewIntersectNonPrivateViewRect.height() > 0) {

            aView.setDrawingCacheEnabled(true);

            // Builds the drawing cache of the unmasked view.
            aView.buildDrawingCache();

            // Use the cache.
            final Bitmap viewBitmapToDraw = aView.getDrawingCache();

            // Don't try and draw a null view.
            if (viewBitmapToDraw != null) {
                // The cache starts at the view's own origin, which lies above or left of its
                // visible rect when a parent clips the view.
                final int[] viewOrigin = new int[2];
                aView.getLocationInWindow(viewOrigin);
                // Cut out the intersecting part of the view.
                final Bitmap viewIntersectSlice = Bitmap.createBitmap(
                        viewBitmapToDraw,
                        privateViewIntersectNonPrivateViewRect.left - viewOrigin[0],
                        privateViewIntersectNonPrivateViewRect.top - viewOrigin[1],
                        privateViewIntersectNonPrivateViewRect.width(),
                        privateViewIntersectNonPrivateViewRect.height());
                // The slice was cut at the intersection minus the view's origin: a view at
                // (100, 200) with an overlap from (150, 260) is cut from (50, 60) and drawn back
                // at (150, 260).
                canvas.drawBitmap(viewIntersectSlice, privateViewIntersectNonPrivateViewRect.left, privateViewIntersectNonPrivateViewRect.top, null);
            }

            // Caching is switched off again so the view keeps no cached bitmap after the capture.
            aView.setDrawingCacheEnabled(false);
        } else {
            Log.v(TAG, "Not drawing UI as width: " + privateViewIntersectNonPrivateViewRect.width() + ", or height: "
                    + privateViewIntersectNonPrivateViewRect.height());
        }
    }

}
