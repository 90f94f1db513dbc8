package com.mivotor.assist.sdk.overlay.impl;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mivotor.assist.sdk.overlay.AssistSpotlightOverlay;

/**
 * Overlay that flashes a red dot where a click landed, then removes it. It supplies no static
 * image, so it adds nothing to screen captures.
 */
public class AssistSpotlightOverlayImpl extends AssistOverlayImpl implements AssistSpotlightOverlay {

    private static String TAG = AssistSpotlightOverlayImpl.class.getSimpleName();

    private static final int SPOTLIGHT_COLOR = Color.RED;

    private static final int SPOTLIGHT_GROWTH_SCALE = 10;

    private static final float SPOTLIGHT_START_ALPHA = 0.9f;
    private static final float SPOTLIGHT_END_ALPHA = 0.0f;

    private static final int SPOTLIGHT_BLINK_DURATION = 325;// In ms
    private static final int SPOTLIGHT_DIAMETER_DP = 5;// In dp, gets converted to pixels to make the spotlight size constant on different screen sizes
    private final int spotlightDiameterInPix;

    /**
     * Guards applicationLeft. onApplicationLeft sets it; onApplicationReturned and
     * getOverlayContent clear it.
     */
    private final Object appStatusLock = new Object();
    private boolean applicationLeft;

    private ViewGroup contentView;
    private Context context;

    /**
     * Creates an instance of a spotlight on a screen location given from a click event.
     *
     * @param context - Context
     * @param parent - Parent view
     */
    public AssistSpotlightOverlayImpl(Context context, View parent) {
        super(context, parent, false, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, null, Gravity.NO_GRAVITY);
        applicationLeft = false;
        this.context = context;
        // Computed once here and truncated to int. For example, 5 dp at density 2.0 gives 10 px,
        // and at density 1.5 gives 7.5, stored as 7.
        spotlightDiameterInPix = convertDpToPixels(SPOTLIGHT_DIAMETER_DP);
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public Bitmap getStaticImage() {
        return null;//No Point in sending a spotlight click image
    }

    @Override
    public View getOverlayContent() {
        synchronized (appStatusLock) {
            // Showing the content again re-enables spotlights even if no return event arrived.
            applicationLeft = false;
        }
        // Built once and reused. showSpotlight adds views to contentView, so getOverlayContent
        // must have run before the first spotlight.
        if (contentView == null) {
            contentView = new FrameLayout(context);
            contentView.setBackgroundColor(Color.TRANSPARENT);
            contentView.setFocusable(false);
        }
        return contentView;
    }

    @Override
    public void showSpotlight(int x, int y){
        // While the app is in the background the spotlight is dropped, not queued.
        synchronized (appStatusLock) {
            if (applicationLeft) {
                Log.v(TAG, "Not displaying spotlight - app in background");
                return;
            }
        }
        Log.d(TAG, "showSpotlight at: x=" + x + ", y=" + y);
        ImageView spotlightImgView = createSpotlightImageView();
        // Every call adds its own view, so spotlights can overlap. Each one removes itself once
        // its flash cycle ends.
        contentView.addView(spotlightImgView);
        centerSpotlightAtLocation(x, y, spotlightImgView);
        animateSpotlight(spotlightImgView);
    }

    private ImageView createSpotlightImageView() {
        Drawable spotlight = createSpotlightDrawable();
        ImageView spotlightImgView = new ImageView(context);
        spotlightImgView.setBackgroundDrawable(spotlight);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(spotlightDiameterInPix,spotlightDiameterInPix);
        spotlightImgView.setLayoutParams(layoutParams);

        spotlightImgView.setAlpha(SPOTLIGHT_START_ALPHA);

        return spotlightImgView;
    }

    /**
     * @return - A spotlight sized circle coloured with the spotlight colour.
     */
    private Drawable createSpotlightDrawable(){
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(SPOTLIGHT_COLOR);
        drawable.setIntrinsicHeight(spotlightDiameterInPix);
        drawable.setIntrinsicWidth(spotlightDiameterInPix);
        drawable.getPaint().setStyle(Paint.Style.FILL);
        drawable.getPaint().setAntiAlias(true);
        return drawable;
    }

    /**
     * Places the spotlight image on the x and y positions being shifted so that they are the top left hand corner of the spotlight.
     *
     * @param x - x position
     * @param y - y position
     * @param spotlightImgView - The spotlight image to be moved
     */
    private void centerSpotlightAtLocation(int x, int y, ImageView spotlightImgView) {
        // Shifts by half the diameter so the dot's centre sits on the point. With a 10 px
        // diameter, a click at (100, 50) gives a top-left of (95, 45). An odd diameter of 7 shifts
        // by 3.
        int xLocation = x - (spotlightDiameterInPix/2);
        int yLocation = y - (spotlightDiameterInPix/2);

        spotlightImgView.setX(xLocation);
        spotlightImgView.setY(yLocation);
    }

    private void animateSpotlight(ImageView spotlightImgView){
        //adapter that listens to the AnimatorListener functions
        SpotlightAnimationListener spotlightListener = new SpotlightAnimationListener(spotlightImgView);

        // The view's default pivot is its centre, so the dot grows 10 times around the click point
        // while fading to transparent over 325 ms. This listener stays on the view's animator, so
        // later flashes and resets also end in onAnimationEnd.
        spotlightImgView.animate()
                .alpha(SPOTLIGHT_END_ALPHA)
                .scaleX(SPOTLIGHT_GROWTH_SCALE)
                .scaleY(SPOTLIGHT_GROWTH_SCALE)
                .setDuration(SPOTLIGHT_BLINK_DURATION)
                .setListener(spotlightListener)
                .start();
    }

    /**
     * Listen to the animator AnimatorListener to influence the animation sequence of the spotlight image.
     *
     */
    private class SpotlightAnimationListener implements Animator.AnimatorListener {

        /**
         * Counts completed animations. Counts 0, 2 and 4 reset the dot, 1, 3 and 5 flash it again,
         * and 6 removes it. That makes four flashes in all.
         */
        private static final int ANIMATION_REPEAT_COUNT = 6;

        private int animationCycleCounter = 0;

        private final ImageView spotlightImage;

        public SpotlightAnimationListener(ImageView spotlightImage){
            this.spotlightImage = spotlightImage;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            //NOP
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            //NOP
        }

        /**
         * Once the end point of a animation is reached execution for this function starts:
         * If the spotlight has not been flashed times the spotlight is reset to possible size restart and flash again in inverse from reset size to end size
         * If the spotlight has been flashed enough times then the spotlight is removed from the view what it has been attached to.
         *
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            if (animationCycleCounter < ANIMATION_REPEAT_COUNT) {
                if (animationCycleCounter%2 == 1) {//flash again if not equal to 0(means the animation has just started)
                    spotlightImage.animate()
                    .alpha(SPOTLIGHT_END_ALPHA)
                    .scaleX(SPOTLIGHT_GROWTH_SCALE)
                    .scaleY(SPOTLIGHT_GROWTH_SCALE)
                    .setDuration(SPOTLIGHT_BLINK_DURATION)
                    .start();
                } else {//no flash so reset alpha and size instead
                    resetSpotlightSizeAndAlpha();
                }
            } else {
                // Last step of the cycle. Without this the view would stay in contentView.
                contentView.removeView(spotlightImage);
            }
            animationCycleCounter++;
        }

        /**
         * Afterwards the spotlight has flashed once then the spotlight must be reset to it's normal size before it flashes again
         *
         */
        private void resetSpotlightSizeAndAlpha(){
            // Zero duration snaps the dot back to its diameter and start alpha at once. Its end
            // then triggers the next flash.
            spotlightImage.animate().scaleX(1).scaleY(1).setDuration(0)
                    .alpha(SPOTLIGHT_START_ALPHA)
                    .start();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            //NOP
        }
    }

    private int convertDpToPixels(int dp){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // applyDimension returns a float, and the cast drops the fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    @Override
    public void onApplicationLeft() {
        synchronized (appStatusLock) {
            applicationLeft = true;
        }
    }

    @Override
    public void onApplicationReturned() {
        synchronized (appStatusLock) {
            applicationLeft = false;
        }
    }

    @Override
    public void onActivityChanged(Activity newActivity) {
        //NOP
    }

}
