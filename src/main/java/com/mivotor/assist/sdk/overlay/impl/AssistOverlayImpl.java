/*
 * Wraps the content view a subclass builds in a non-focusable PopupWindow and tracks where it sits
 * and how big it is. Callers construct the overlay, call init() to create the popup, and then call
 * show(). After that, move, resize and hide post their window changes to the main looper. Because
 * most methods dereference popup, they need init() to have run first. xLocation and yLocation hold
 * the last known position, and registered listeners hear about locally caused moves, resizes and
 * the close, after which they are dropped.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.core.ScreenHelper;
import com.mivotor.assist.sdk.mouse.impl.OverlayAgentClickHandler;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.overlay.OverlayListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class AssistOverlayImpl implements AssistOverlay {

    private static String TAG = AssistOverlayImpl.class.getSimpleName();

    private PopupWindow popup;

    private Context context;
    private View parent;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Listeners are called on the main thread, in the order they were added, for local moves and
     * resizes. close() calls them directly on the calling thread.
     */
    private List<OverlayListener> listeners = new ArrayList<OverlayListener>();

    // Defines the x/y location of the content view
    private int xLocation = 0;
    /**
     * These are the x/y values passed to showAtLocation, read together with gravity. Both stay 0
     * unless start coordinates are given or the overlay is moved.
     */
    private int yLocation = 0;

    private int gravity = Gravity.NO_GRAVITY;
    private int width = WindowManager.LayoutParams.WRAP_CONTENT;
    /**
     * init() gives these sizes to the PopupWindow, so by default the popup wraps its content.
     */
    private int height = WindowManager.LayoutParams.WRAP_CONTENT;

    private boolean isTouchable;

    public AssistOverlayImpl(Context context, View parent, boolean isTouchable) {
        this.isTouchable = isTouchable;
        this.context = context;
        this.parent = parent;
    }

    public AssistOverlayImpl(Context context, View parent, boolean isTouchable, int width, int height,
                             Point startCoords, int gravity) {
        // A null startCoords leaves the popup at 0,0 for the given gravity.
        this(context, parent, isTouchable);

        this.gravity = gravity;
        this.width = width;
        this.height = height;

        if (startCoords != null) {
            setCoordinates(startCoords);
            Log.i(TAG, "IMG start x="+xLocation+" start y="+yLocation);
        }
    }

    @Override
    public abstract Bitmap getStaticImage();

    public abstract View getOverlayContent();

    @Override
    public void init() {
        Log.v(TAG, "init() overlay");
        context.getSystemService(Context.WINDOW_SERVICE);

        // Create the popup. Focus must remain non-focusable to allow the parent app to
        // receive touch events and scroll
        popup = new PopupWindow(getOverlayContent(), width, height, false);
        // A view-only overlay (isTouchable false) lets touches pass to whatever is beneath it.
        popup.setTouchable(isTouchable);

        // A 1x1 bitmap is set as the popup background in place of a null background.
        popup.setBackgroundDrawable(
                new BitmapDrawable(context.getResources(), Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888)));

        popup.setWidth(width);
        popup.setHeight(height);
        // The window type is set after sizing and before update() so that the final update applies
        // it.
        setWindowType();

        popup.update();

        Log.i(TAG, "IMG init x="+xLocation+" start y="+yLocation);

    }

    /**
     * On O and later, TYPE_APPLICATION_OVERLAY is chosen whether or not the overlay is touchable.
     * Earlier releases use an alert type for touchable overlays and an overlay type for view-only
     * ones. The type is applied only when overlay permission is granted; otherwise the popup keeps
     * its default type.
     */
    private void setWindowType() {
        int windowType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            if (isTouchable) {
                windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                windowType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            }
        }

        if (AssistOverlayManager.isOverlayPermissionGranted(context)) {
            setPopupWindowType(popup, windowType);
        }
    }

    @Override
    public void orientationChanged() {
        int[] location = new int[2];
        // This reads the stored coordinates, not the window's real position.
        getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        // Going through move(x, y) re-applies the same position and tells listeners as if the move
        // were local.
        move(x, y);
    }

    /**
     * The touch listener returns true for every event, so the button handles no click of its own
     * except through performClick. Only ACTION_UP closes the overlay. An agent-sourced event
     * closes it with isLocal false, and any other source with isLocal true.
     */
    protected void setButtonCloseListener(View closeButton) {
        if (closeButton != null) {
            closeButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Events with source 9998 are treated as remote closes
                        if (event.getSource() == OverlayAgentClickHandler.SOURCE_AGENT) {
                            close(false);
                        } else {
                            close(true);
                        }
                        v.performClick();
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public void show() {
        Log.v(TAG, "show() overlay");
        View contentView = getOverlayContent();
        // When there is no parent, or the overlay is view-only, the content view itself becomes
        // the anchor for showAtLocation.
        if (parent == null || !isTouchable) {
            parent = contentView;
        }

        popup.showAtLocation(parent, gravity, xLocation, yLocation);

        resizePopupOnShow();
    }

    // Called from show() - some overlays override this to do nothing
    public void resizePopupOnShow() {
        // The resize is posted so that it runs after showAtLocation has laid out the content. It
        // then fixes the popup at the content's measured size.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A zero measured width or height skips the resize. getWidth throws
                // IllegalStateException if the popup or its content view is gone.
                if (getWidth() > 0 && getHeight() > 0) { // Popup may have already been closed
                    resize(getWidth(), getHeight(), true);
                }
            }
        });

    }

    protected void setCoordinates(Point coordinates) {
        xLocation = coordinates.x;
        yLocation = coordinates.y;
    }

    /**
     * Reads where the content really is on screen and subtracts the status bar height from y. For
     * example, content drawn at screen y 300 with a 60 px status bar stores yLocation 240.
     */
    public synchronized void updateLocation() {
        int[] location = new int[2];
        popup.getContentView().getLocationOnScreen(location);

        xLocation = location[0];
        yLocation = location[1] - ScreenHelper.getStatusBarHeight(context);}

    public int getHeight() {
        assertPopupContentViewExists();
        // Measuring with UNSPECIFIED specs gives the size the content asks for without limits, not
        // the popup window's current size. getWidth below does the same.
        popup.getContentView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return popup.getContentView().getMeasuredHeight();
    }

    public int getWidth() {
        assertPopupContentViewExists();
        popup.getContentView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return popup.getContentView().getMeasuredWidth();
    }

    private void assertPopupContentViewExists() {
        if (popup == null || popup.getContentView() == null) {
            throw new IllegalStateException("The overlay has been removed");
        }
    }

    @Override
    public void move(int x, int y) {
        Log.i(TAG, "IMG Overlay move()");
        move(x, y, true);
    }

    /**
     * The position fields change only when the posted runnable runs. Until then,
     * getLocationOnScreen still returns the old values.
     */
    @Override
    public void move(final int x, final int y, final boolean originatedLocally) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "IMG location popup x="+x+" y="+y);
                // Passing -1 for width and height keeps the popup's current size, and the final
                // true forces the update.
                popup.update(x, y, -1, -1, true);

                xLocation = x;
                yLocation = y;

                if (originatedLocally) {
                    for (OverlayListener listener : listeners) {
                        listener.onOverlayMoved(xLocation, yLocation);
                    }
                }
            }
        });
    }

    @Override
    public synchronized void resize(final int width, final int height, final boolean originatedLocally) {
        Log.i(TAG, "IMG resize ENTRY");

        final View resizeView = getViewToResize();
        // No view to resize, for example an image overlay that has been closed.
        if (resizeView == null) {
            return;
        }

        final ViewGroup.LayoutParams params = resizeView.getLayoutParams();
        params.width = width;
        params.height = height;

        final ViewGroup.LayoutParams contentParams = popup.getContentView().getLayoutParams();
        contentParams.width = width;
        contentParams.height = height;

        handler.post(new Runnable() {
            @Override
            public void run() {
                resizeView.setLayoutParams(params);
                popup.getContentView().setLayoutParams(contentParams);

                if (originatedLocally) {
                    for (OverlayListener listener : listeners) {
                        listener.onOverlaySizeChanged(width, height);
                    }
                }
            }
        });
    }

    protected View getViewToResize() {
        // By default the whole popup content is resized. AssistImageOverlayImpl returns its
        // ImageView instead, so a closed image overlay returns null here.
        return getContentView();
    }

    @Override
    public void hide() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                popup.dismiss();
            }
        });
    }

    @Override
    public void close(boolean isLocal) {
        Log.d(TAG, "close - "+ isLocal);

        if (popup.isShowing()) {
            hide();

            for (OverlayListener listener : listeners) {
                listener.onOverlayClosed(isLocal);
            }

            listeners.clear();
        }
    }

    @Override
    public void addOverlayListener(OverlayListener listener) {
        listeners.add(listener);
    }

    public void getLocationOnScreen(int[] location) {
        location[0] = xLocation;
        location[1] = yLocation;
    }

    public View getContentView() {
        return popup.getContentView();
    }

    private void setPopupWindowType(PopupWindow popup, int type) {
        // Looks up the public method setWindowLayoutType by name and invokes the first match. Any
        // failure is only logged, and if the method is absent nothing is set.
        Method[] methods = popup.getClass().getMethods();
        for (Method method : methods) {
            if (method.getName().equals("setWindowLayoutType")) {
                try {
                    method.invoke(popup, type);
                } catch (Exception e) {
                    Log.e(TAG, "setting layout failed", e);
                }
                break;
            }
        }
    }

    @Override
    public boolean isShowing() {
        // Returns false before init() has created the popup.
        return (popup != null && popup.isShowing());
    }
}
