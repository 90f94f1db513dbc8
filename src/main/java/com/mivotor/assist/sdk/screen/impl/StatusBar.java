package com.mivotor.assist.sdk.screen.impl;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;

/**
 * Handles manipulation of the device status bar, including hiding and showing
 * it.
 *
 */
@SuppressLint("NewApi")
public class StatusBar {

    /** The window in which the status bar lives. */
    protected Window window;

    /** The original color of the status bar. */
    protected int originalColor;

    /**
     * Constructor.
     *
     * @param window The window the status bar lives in
     */
    public StatusBar(final Window window) {
        this.window = window;
        // Read at construction, before hide, so show restores the colour the bar had before the
        // capture.
        this.originalColor = getStatusBarColor();
    }

    /**
     * Whether setting the status bar is supported or not.
     *
     * @return true if it is support, else false
     */
    public boolean isSettingTheStatusBarSupported() {
        // A null window, as from a failed field lookup, makes hide and show do nothing.
        return window != null && isSdkHigherThanLollipop();
    }

    /** Hides the status bar by making it transparent. */
    public void hide() {
        setStatusBarColor(Color.TRANSPARENT);
    }

    /** Restores the statusbar to its original colour. */
    public void show() {
        setStatusBarColor(originalColor);
    }

    /**
     * Whether or not the SDK version is Lollipop or higher.
     *
     * @return true if it is Lollipop or higher, else false
     */
    protected boolean isSdkHigherThanLollipop() {
        // Lollipop itself counts as supported; window status bar colours exist from that level on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Gets the current color of the status bar.
     *
     * @return A color or -1 if the status bar isn't supported.
     */
    private int getStatusBarColor() {
        final int NOT_SUPPORTED = -1;
        if (isSettingTheStatusBarSupported()) {
            return window.getStatusBarColor();
        }
        // -1 is stored but never applied, because setStatusBarColor checks the same condition
        // before setting.
        return NOT_SUPPORTED;
    }

    /**
     * Sets the status bar to the given colour.
     *
     * @param color The color to set the status bar to.
     */
    private void setStatusBarColor(final int color) {
        if (isSettingTheStatusBarSupported()) {
            window.setStatusBarColor(color);
        }
    }
}
