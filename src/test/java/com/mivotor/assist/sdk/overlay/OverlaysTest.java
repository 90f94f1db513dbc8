/*
 * Exercises overlay classes built over the content view of one Robolectric activity. Four
 * independent checks are made. Clearing an annotation topic before any annotation view exists must
 * not throw. A shown image overlay's window must carry its parent's window token. A document
 * overlay must load the URL it was given. Finally, changes to a shared web view must be reported,
 * and OverlayViewChangedMonitor must send at most one image per interval however many changes
 * arrive.
 */
package com.mivotor.assist.sdk.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.mivotor.assist.sdk.core.AssistApplicationImpl;
import com.mivotor.assist.sdk.overlay.impl.AssistAnnotationOverlayImpl;
import com.mivotor.assist.sdk.overlay.impl.AssistDocumentOverlay;
import com.mivotor.assist.sdk.overlay.impl.AssistImageOverlayImpl;
import com.mivotor.assist.sdk.overlay.impl.OverlayViewChangedMonitor;
import com.mivotor.assist.sdk.overlay.view.impl.AssistSharedWebView;
import com.mivotor.assist.sdk.window.SharedWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Overlays drawn over the app: their windows, the document viewer page and the images
 * their view changes send.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AssistApplicationImpl.class)
public class OverlaysTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The content frame is attached to the activity's window, so it has a window token to hand on.
     */
    private final View parent = activity.findViewById(android.R.id.content);

    @Test
    public void agentClearsATopicBeforeTheAnnotationViewExists() {
        // There is no assertion: the test fails only if the call throws.
        new AssistAnnotationOverlayImpl(RuntimeEnvironment.getApplication(), parent).clearAnnotationForTopic(3);
    }

    @Test
    public void touchableOverlayWindowTakesItsParentsToken() {
        Bitmap image = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        AssistImageOverlayImpl overlay = new AssistImageOverlayImpl(RuntimeEnvironment.getApplication(), null,
                parent, image, new byte[1]);
        overlay.init();
        overlay.show();
        // The overlay's root view is the window's top view, and its layout params are
        // WindowManager.LayoutParams, which carry the token.
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) overlay.getContentView().getRootView().getLayoutParams();
        // Without this check, two null tokens would make the equality below pass trivially.
        assertNotNull(parent.getWindowToken());
        assertEquals(parent.getWindowToken(), window.token);
    }

    @Test
    public void documentOverlayLoadsTheViewerItWasGiven() {
        AssistDocumentOverlay own = new AssistDocumentOverlay(activity, null, parent, "file:///android_asset/own/index.html") {
        };
        own.getOverlayContent();
        // The shadow records the last URL loaded, so the load must have started by the time
        // getOverlayContent returns.
        assertEquals("file:///android_asset/own/index.html", shadowOf(own.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void webOverlayChangesAfterACancelledGestureReachTheAgentOncePerInterval() throws Exception {
        List<View> changes = new ArrayList<>();
        AssistSharedWebView webView = new AssistSharedWebView(activity);
        webView.setViewScreenShotRoot(webView);
        webView.setOnViewChangedListener(changes::add);
        // A cancelled gesture, followed by a draw, is the sequence expected to produce one change
        // report.
        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        webView.onDraw(new Canvas());
        // Advancing the main looper's clock by one second runs the delayed change report; exactly
        // one is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, changes.size());

        AtomicInteger sends = new AtomicInteger();
        // The proxy counts sendImageChunked calls; every other call does nothing and returns null.
        SharedWindow window = (SharedWindow) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SharedWindow.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendImageChunked")) {
                        sends.incrementAndGet();
                    }
                    return null;
                });
        OverlayViewChangedMonitor monitor = new OverlayViewChangedMonitor(window, null, 1);
        View view = new View(activity);
        // Laying the view out at 20 by 20 gives it a size, so there is something to capture.
        view.layout(0, 0, 20, 20);
        monitor.onViewChanged(view);
        // The first change is sent without waiting for the interval.
        waitForSends(sends, 1);
        // Three changes arriving within one interval are expected to yield a single further send.
        monitor.onViewChanged(view);
        monitor.onViewChanged(view);
        monitor.onViewChanged(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForSends(sends, 2);
        // Real time passes so that any extra sends from the monitor's thread would land before the
        // count is checked.
        Thread.sleep(300);
        assertEquals(2, sends.get());
    }

    /** The monitor sends on its own thread: waits up to 5 s for the count. */
    private static void waitForSends(AtomicInteger sends, int count) throws InterruptedException {
        // The wait ends at the deadline without failing; the caller's assertion reports a
        // shortfall.
        long end = System.currentTimeMillis() + 5000;
        while (sends.get() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }
}
