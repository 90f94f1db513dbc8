/*
 * Watches device orientation and, when the sensor angle is about half a turn away from the last
 * recorded display rotation, re-reads the rotation and asks the call manager to reapply the camera
 * orientation. The manager is held weakly so this listener does not keep it alive.
 */
package com.mivotor.assist.sdk.call;

import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * Listens for a backwards change in orientation that has been locked as it will switch the camera from front
 * to back or vice versa
 */
public class CameraOrientationListener extends OrientationEventListener {
    private static final int ONE_EIGHTY_ROTATION_THRESHOLD = 150;
    private Context context;
    private final WeakReference<AssistCallManager> callManager;
    private Display display;
    private int displayRotation;

    public CameraOrientationListener(Context context, AssistCallManager callManager) {
        super(context);
        this.context = context;
        this.callManager = new WeakReference<>(callManager);
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        displayRotation = display.getRotation();
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Mirrors the sensor angle so it can be set against display rotation; e.g. 90 becomes 270.
        int flippedOrientation = 360 - orientation;

        // Rotation constants times 90 give degrees: rotation 1 is 90, so against flipped 270 the
        // difference is 180, inside the 150–269 window.
        int currentRotationDifference = Math.abs(displayRotation * 90 - flippedOrientation);
        // Only react to changes of roughly 180 degrees
        if (currentRotationDifference >= ONE_EIGHTY_ROTATION_THRESHOLD && currentRotationDifference < 270) {
            // Null only after destroy() has run.
            if (display == null) {
                display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            }
            // Storing the new rotation shrinks later differences, so one flip triggers this once
            // rather than on every event.
            displayRotation = display.getRotation();
            AssistCallManager callMgr = callManager.get();
            if (callMgr != null) {
                callMgr.setCameraOrientation();
            }
        }
    }

    public void destroy() {
        display = null;
        context = null;
        callManager.clear();
        disable();
    }
}
