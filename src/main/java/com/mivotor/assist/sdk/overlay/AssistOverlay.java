/*
 * Base contract for floating overlays: lifecycle (init, show, hide, close), position, size and
 * screen location, listener registration, and the content view or a static bitmap of it.
 */
package com.mivotor.assist.sdk.overlay;

import android.graphics.Bitmap;
import android.view.View;

public interface AssistOverlay {

    void init();

    boolean isShowing();

    void show();

    void hide();

    int getWidth();

    int getHeight();

    void move(int x, int y, boolean movedLocally);

    void move(int x, int y);

    void resize(int width, int height, boolean resizedLocally);

    void getLocationOnScreen(int[] location);

    void updateLocation();

    void addOverlayListener(OverlayListener overlayListener);

    View getContentView();

    Bitmap getStaticImage();

    void close(boolean userAction);

    void orientationChanged();
}
