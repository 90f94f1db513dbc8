/*
 * Checks how AssistService sends its messages to registered messengers. The service is created
 * fresh for each test and destroyed afterwards. Each app messenger runs on its own HandlerThread
 * and records the `what` of every message it gets into a shared list. The tests then sleep for a
 * fixed time and count what arrived.
 */
package com.mivotor.assist.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;
import android.os.Parcel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The AssistService heartbeat that drives screen replication, one message a second to each
 * registered messenger.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistServiceTest {

    /**
     * Field initialisers run once per test instance, so every test gets a newly created service.
     */
    private final ServiceController<AssistService> controller = Robolectric.buildService(AssistService.class).create();
    private final AssistService service = controller.get();
    /** The "what" of each message the app's messenger received. */
    private final List<Integer> received = new CopyOnWriteArrayList<>();

    @After
    public void destroyService() {
        controller.destroy();
    }

    /**
     * Each call starts a new HandlerThread. Messages are handled there, off the main looper, so
     * they arrive during Thread.sleep without any idling.
     */
    private Messenger appMessenger() {
        HandlerThread thread = new HandlerThread("app");
        thread.start();
        return new Messenger(new Handler(thread.getLooper(), message -> received.add(message.what)));
    }

    @Test
    public void aSecondStartCommandKeepsOneHeartbeat() throws Exception {
        // The same intent, carrying the same messenger under the "messenger" extra, is delivered
        // twice.
        Intent intent = new Intent().putExtra("messenger", appMessenger());

        service.onStartCommand(intent, 0, 1);
        service.onStartCommand(intent, 0, 2);
        // At one message a second, 2.5 s gives about two or three messages. Two heartbeats running
        // side by side would give roughly five or more, which the assertion below rejects.
        Thread.sleep(2500);

        assertTrue(received.toString(), received.size() < 5);
    }

    @Test
    public void aMessengerWhoseProcessDiedHoldsUpNoOther() throws Exception {
        // Every transaction on this binder throws DeadObjectException, so any send to it fails the
        // way a send to a dead process does.
        Messenger dead = new Messenger(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
                throw new DeadObjectException();
            }
        });
        // The dead messenger is registered first, so it is reached before the live one.
        service.addMessenger(dead);
        service.addMessenger(appMessenger());

        service.forceRefreshScreenData();
        Thread.sleep(2500);

        // At least two messages means the heartbeat kept reaching the live messenger after the
        // dead one failed.
        assertTrue(received.toString(), received.size() >= 2);
        // The forced refresh must arrive exactly once: it is neither lost nor repeated.
        assertEquals(received.toString(), 1, received.stream().filter(what -> what == Constants.FORCE_SEND_SCREENSHOT_EVENT).count());
    }
}
