/*
 * Two checks on what reaches the agent. First, ChunkChangeAnalyser must flag two pairs of uniform
 * 40 by 40 chunks as changed. Second, ScreenShotCapturer screenshots an activity in which a
 * private view lies under a list whose item is shifted half out of the list's top. The pixel in
 * the list's visible area must come from the item's lower, green half. This shows the list is
 * painted over the private view's mask from what is visible, not from the item's own top.
 */
package com.mivotor.assist.sdk.screen.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.mivotor.assist.sdk.core.Assist;
import com.mivotor.assist.sdk.permissions.Agent;
import com.mivotor.assist.sdk.window.ScreenShareWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;

/** The screen as the agent gets it: which chunks count as changed, and what the masks let through. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenCaptureTest {

    /** An interface whose named method answers as given, and whose other methods answer null. */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, String method, Object answer) {
        // Any call to a method returning a primitive would receive null from this handler.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, called, args) -> called.getName().equals(method) ? answer : null);
    }

    private static Bitmap chunk(int colour) {
        Bitmap chunk = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        chunk.eraseColor(colour);
        return chunk;
    }

    @Test
    public void aDarkerChunkOrOneWhoseColoursMoveApartHasChangedSignificantly() {
        // Both pairs are uniform colours: one changes brightness, the other changes hue.
        assertTrue(ChunkChangeAnalyser.chunkHasChangedSignificantly(chunk(Color.WHITE), chunk(Color.BLACK)));
        assertTrue(ChunkChangeAnalyser.chunkHasChangedSignificantly(chunk(Color.RED), chunk(Color.GREEN)));
    }

    @Test
    public void aViewClippedAtItsTopIsPaintedOverAPrivateViewFromItsVisiblePart() throws Throwable {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View secret = new View(activity);
        secret.setTag(Assist.PRIVATE_VIEW_TAG, true);
        // The private view covers the list's whole area, so the list is drawn over its mask.
        root.addView(secret, new FrameLayout.LayoutParams(200, 200));
        // A list item scrolled half out of the top of its list: red above, green below.
        FrameLayout list = new FrameLayout(activity);
        View item = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawColor(Color.GREEN);
                Paint red = new Paint();
                red.setColor(Color.RED);
                canvas.drawRect(0, 0, getWidth(), getHeight() / 2f, red);
            }
        };
        FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(200, 100);
        // The item runs from -50 to 50 within the 100-high list, so its red upper half is clipped
        // away and rows 0 to 49 of the list show green.
        itemParams.topMargin = -50;
        list.addView(item, itemParams);
        root.addView(list, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        // This agent may view only "default", while the secret view carries the private tag.
        Agent agent = stub(Agent.class, "getViewablePermissions", Set.of("default"));
        Bitmap shot = new ScreenShotCapturer(activity, stub(ScreenShareWindow.class, "getAgentsAllowedInCobrowse",
                List.of(agent))).takeScreenshot(activity);
        int[] at = new int[2];
        list.getLocationInWindow(at);
        int statusBar = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // Screenshot rows start below the status bar. Column at[0] + 100 is the centre of the
        // 200-wide list. Row 25 of the list is item row 75, which is in the green half.
        assertEquals(Color.GREEN, shot.getPixel(at[0] + 100, at[1] + 25 - statusBar));
    }
}
