package com.mivotor.assist.sdk.mouse.impl;

import android.app.Activity;
import android.util.Log;

import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;

public class BackButtonClickedHandler implements OnMouseEventListener {

    protected static final String TAG = BackButtonClickedHandler.class.getSimpleName();
    private final AssistCore core;

    public BackButtonClickedHandler(AssistCore core) {
        this.core = core;
    }

    /**
     * Handles agent clicking the android back button by calling onBackPressed on the current Activity.
     * @param event The mouse event that occurred on the back button.
     * @return Whether or not the event was consumed by the back button.
     */
    @Override
    public boolean onMouseEvent(MouseEvent event) {

        // Only MOUSE_DOWN presses back, so one click presses it once and its UP is not consumed.
        // Nothing happens while the application is inactive.
        if (event.getType() == MouseEventType.MOUSE_DOWN
                && core.isApplicationActive()) {
            final Activity activity = core.getCurrentActivity();
            // onBackPressed runs on the UI thread. True is returned before it has run.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "Agent clicked android back button");
                    activity.onBackPressed();
                }
            });

            return true;
        } else {
            return false;
        }
    }

}
