/*
 * Tests shared windows against FakeAEDSession, connected as participant 7. Server frames are
 * injected with session.receive, and outgoing frames are collected in session.sent. opened() opens
 * a window's topic and feeds back the OPEN reply carrying the window's own metadata and a chosen
 * id. stub() builds dynamic proxies so that a collaborator answers only the calls a test needs.
 * The tests cover a size change that keeps the width, a resize arriving while the resize worker is
 * busy, the worker thread ending on close, and annotations sent again when a topic reconnects.
 */
package com.mivotor.assist.sdk.window.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Looper;

import com.mivotor.assist.aed.FakeAEDSession;
import com.mivotor.assist.sdk.aed.impl.AssistAEDListenerWrapper;
import com.mivotor.assist.sdk.core.Annotation;
import com.mivotor.assist.sdk.core.AnnotationDrawableView;
import com.mivotor.assist.sdk.core.AnnotationImpl;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.overlay.AssistImageOverlay;

import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Shared windows over an in-test AED session: chunked images, resizing, and annotations resent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharedWindowsTest {
    /**
     * ME is the id the fake session connects as; AGENT is the sender given for a topic someone
     * else opened.
     */
    private static final int ME = 7, AGENT = 9;
    private final FakeAEDSession session = FakeAEDSession.connectAs(ME);

    /** An interface whose methods answer by name as given. */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Function<String, Object> answer) {
        // Every method call on the proxy returns answer(name), including toString, hashCode and
        // equals. A null answer for a method with a primitive return type makes the proxy throw
        // NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, called, args) -> answer.apply(called.getName()));
    }

    /** The window with its topic opened by the server as {@code id}. */
    private <W extends AbstractSharedWindow> W opened(W window, int id) {
        window.open(new AssistAEDListenerWrapper());
        // The reply carries the window's own metadata as JSON, for example
        // {"id":300,"metadata":{...}}.
        session.receive(FakeAEDSession.OPEN, 0, ME,
                "{\"id\":" + id + ",\"metadata\":" + JSONValue.toJSONString(window.getMetadata()) + "}");
        return window;
    }

    private static Set<Thread> resizerThreads() {
        // Snapshots the live threads named "ResizerWorker", so a test can tell the threads it
        // started from ones already running.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("ResizerWorker")).collect(Collectors.toSet());
    }

    @Test
    public void aTallerImageOfTheSameWidthIsSentWithItsNewSize() {
        SharedWindowImpl window = opened(new SharedWindowImpl(session.root, null, null, false), 300);
        AnnotationDrawableView annotations = new AnnotationDrawableView(Robolectric.buildActivity(Activity.class).get());
        // Every call on the stubbed annotation overlay returns the same AnnotationDrawableView.
        ChunkedImageSender sender = new ChunkedImageSender(window, 40, 40, 1,
                stub(AssistAnnotationOverlay.class, method -> annotations));

        assertTrue(sender.sendImage(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888), false));
        // The second image keeps width 80 but doubles the height to 160. The window must report
        // 160, so a change of height alone counts as a new size.
        assertTrue(sender.sendImage(Bitmap.createBitmap(80, 160, Bitmap.Config.ARGB_8888), false));
        assertEquals(160, window.getHeight());
    }

    @Test
    public void aResizeDuringTheResizersRunIsAppliedAndClosingTheWindowEndsItsThread() throws Exception {
        // Threads from earlier tests are recorded first so that they are left out of the join
        // below.
        Set<Thread> others = resizerThreads();
        DisplayableResizeableMoveableSharedWindowImpl window =
                opened(new DisplayableResizeableMoveableSharedWindowImpl(session.root, null, null, false, 1), 300);
        AtomicBoolean resizedAgain = new AtomicBoolean();
        // Every other call on the image overlay stub returns null.
        window.linkedOverlay = stub(AssistImageOverlay.class, method -> {
            // Read by the run that applies the first size: the user drags the overlay on meanwhile.
            if (method.equals("getImageBytes") && resizedAgain.compareAndSet(false, true)) {
                window.onOverlaySizeChanged(200, 80);
            }
            return null;
        });

        window.onOverlaySizeChanged(100, 50);
        // The loop allows up to 60 turns, each advancing the main looper 100 ms and sleeping 20
        // ms, because the resize work runs off the test thread. It stops as soon as the height is
        // 80, the second size's height.
        for (int i = 0; i < 60 && window.getHeight() != 80; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The later size, 200×80, wins over the 100×50 that was being applied when it arrived.
        assertEquals(Arrays.asList(200, 80), Arrays.asList(window.getWidth(), window.getHeight()));

        Set<Thread> own = resizerThreads();
        // Only the worker threads this window started remain.
        own.removeAll(others);
        window.close();
        for (Thread thread : own) {
            // Closing the window must end each of its worker threads within 2 s.
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void aReconnectedAnnotationTopicGetsEachListOfAnnotationsOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Builds a real overlay manager for a 480×800 screen, whose annotation view holds
        // annotations keyed by topic id.
        AssistOverlayManager overlays = new AssistOverlayManager(activity, new Point(480, 800));
        overlays.init(activity);
        Map<Integer, List<Annotation>> annotations = overlays.getAnnotationsOverlay().getAnnotationView().getAnnotations();
        // Two annotations are kept in separate lists, under keys 301 and 302.
        annotations.put(301, new ArrayList<>(List.of(new AnnotationImpl("<path d=\"M1 1\"/>", new Path(), null, null, null))));
        annotations.put(302, new ArrayList<>(List.of(new AnnotationImpl("<path d=\"M2 2\"/>", new Path(), null, null, null))));
        SharedWindowImpl window = new SharedWindowImpl(session.root,
                stub(AssistCore.class, method -> method.equals("getOverlayManager") ? overlays : null), null, false);
        // The agent opens annotation topic 300.
        session.receive(FakeAEDSession.OPEN, 0, AGENT, "{\"id\":300,\"metadata\":{\"type\":\"annotation\"}}");
        // Frames from before the reconnect are dropped so that only the frames it causes are
        // checked.
        session.sent.clear();

        window.onTopicReconnected(session.aed.getTopic(300));
        Set<String> sent = new HashSet<>();
        for (byte[] frame : session.sent) {
            // The 8 bytes before the text are skipped and the rest is read as UTF-8. The payloads
            // must be exactly the two paths.
            sent.add(new String(frame, 8, frame.length - 8, StandardCharsets.UTF_8));
        }
        assertEquals(Set.of("<path d=\"M1 1\"/>", "<path d=\"M2 2\"/>"), sent);
    }
}
