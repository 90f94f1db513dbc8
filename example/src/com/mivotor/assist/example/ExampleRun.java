/*
 * Drives ExampleActivity under Robolectric as a long-running test, standing in for the device and
 * the person using it. Before the activity starts, it allows overlays and registers the binder of
 * an AssistService it created itself, so the SDK's bind reaches that service. A daemon thread
 * reads standard input into a thread-safe queue. The test thread loops until the activity's
 * supportEnded flag is set: it runs the main looper's pending work, acts on at most one typed
 * command, and prints the session correlation id the first time it appears in the log.
 */
package com.mivotor.assist.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.mivotor.assist.sdk.core.AssistApplicationImpl;
import com.mivotor.assist.sdk.core.AssistService;
import com.mivotor.fcsdk.android.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Queue;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs the example app in Robolectric, which plays the device: the overlay permission is granted
 * and the SDK's service is bound as Android would. Started by hand (see the README), not by the
 * test suite; runs until support ends. Lines typed on standard input are the person's taps:
 * "allow" and "reject" answer the dialog on screen, "pause" and "resume" press those buttons,
 * "share URL" types the URL and presses Share document, "end" presses End support, and "hangup" is
 * the agent hanging up a call (the calling SDK stand-in runs in this process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AssistApplicationImpl.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

    /**
     * The prefix of the log message that carries the id; everything after it is printed.
     */
    private static final String ADDRESS_LOG = "Encoded Assist address: ";

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The SDK draws over other apps, so the overlay permission has to read as granted.
        ShadowSettings.setCanDrawOverlays(true);
        AssistService service = Robolectric.buildService(AssistService.class).create().get();
        // Binding to AssistService by this component name now returns this service's own binder,
        // so the SDK talks to the service built one line earlier.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AssistService.class),
                service.onBind(null));

        // Host and port fall back to localhost and 8080 when the system properties are unset;
        // agent has no default and is null then.
        Intent intent = new Intent(app, ExampleActivity.class)
                .putExtra("host", System.getProperty("example.host", "localhost"))
                .putExtra("port", System.getProperty("example.port", "8080"))
                .putExtra("agent", System.getProperty("example.agent"));
        // setup() runs the activity through create, start and resume, so its views exist before
        // the click below.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        activity.startButton.performClick();

        // Concurrent queue, since the reader thread adds and the test thread polls.
        Queue<String> typed = new ConcurrentLinkedQueue<>();
        Thread reader = new Thread(() -> {
            Scanner in = new Scanner(System.in);
            while (in.hasNextLine()) {
                typed.add(in.nextLine().trim());
            }
        });
        // A daemon, so a reader still blocked in hasNextLine does not keep the JVM alive after
        // support ends.
        reader.setDaemon(true);
        reader.start();

        boolean addressShown = false;
        while (!activity.supportEnded) {
            // Runs everything posted to the main looper, such as the SDK's UI work, before the
            // next command is handled.
            shadowOf(Looper.getMainLooper()).idle();
            String command = typed.poll();
            // Only the latest alert dialog is answered; "allow" presses its positive button and
            // "reject" its negative one.
            if ("allow".equals(command) || "reject".equals(command)) {
                ShadowAlertDialog.getLatestAlertDialog().getButton("allow".equals(command)
                        ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            } else if ("pause".equals(command)) {
                activity.pauseButton.performClick();
            } else if ("resume".equals(command)) {
                activity.resumeButton.performClick();
            } else if (command != null && command.startsWith("share ")) {
                activity.documentUrl.setText(command.substring("share ".length()));
                activity.shareButton.performClick();
            } else if ("end".equals(command)) {
                activity.endButton.performClick();
            } else if ("hangup".equals(command)) {
                Phone.getLastCreated().getCurrentCall().remoteEnd();
            }
            // The log is scanned on every pass until the id line appears, then no more.
            if (!addressShown) {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AssistLoginManager")) {
                    if (item.msg.startsWith(ADDRESS_LOG)) {
                        System.out.println("example: session correlation id " + item.msg.substring(ADDRESS_LOG.length()));
                        addressShown = true;
                    }
                }
            }
            // Sleeps 20 ms each pass so the loop does not spin while waiting for input.
            Thread.sleep(20);
        }
    }
}
