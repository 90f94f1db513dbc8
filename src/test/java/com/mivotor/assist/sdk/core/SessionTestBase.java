/*
 * Provides the shared fixture for session tests. Before each test it starts AssistServerStub on a
 * free port, grants the overlay permission, binds the created AssistService where the app's
 * bindService will find it, and sets up an activity. After each test it ends support, closes every
 * agent console it opened and stops the server. Subclasses use config, startSession and joinAgent,
 * and poll with waitFor, which also runs the main looper so the SDK's main-thread work can
 * proceed.
 */
package com.mivotor.assist.sdk.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.stubs.agent.AgentConsole;
import com.mivotor.assist.stubs.server.AssistServerStub;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A session as an app runs it: the server stand-in on a free port, an activity of the app, the
 * AssistService bound as Android would bind it, and the app's listener events.
 * Subclasses run with RobolectricTestRunner and {@code @Config(application = AssistApplicationImpl.class)}.
 */
public abstract class SessionTestBase {

    /**
     * The server is replaced before each test, so every test sees only its own tokens and topics.
     */
    protected AssistServerStub server;
    protected Application app;
    protected ActivityController<Activity> activityController;
    /** Held as Android holds a bound service: its binder keeps only a weak reference. */
    private AssistService service;
    protected Activity activity;
    /**
     * The strings the listeners record, such as "ended" and "error <type>", which tests wait for
     * or assert on.
     */
    protected final List<String> events = new ArrayList<>();
    /**
     * Every console opened here is closed after the test.
     */
    protected final List<AgentConsole> agents = new ArrayList<>();
    protected final AssistListener listener = new AssistListener() {
        @Override
        public void onSupportEnded(boolean isLocalInitiator) {
            events.add("ended");
        }

        @Override
        public void onSupportError(AssistError errorType, String message) {
            events.add("error " + errorType);
        }
    };

    @Before
    public void startServerAndApp() {
        // Port 0 lets the server take a free port, which config and the consoles read back through
        // getPort.
        server = new AssistServerStub(0);
        server.start();
        // Overlay drawing is granted, so the session is not held up waiting for that permission.
        ShadowSettings.setCanDrawOverlays(true);
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AssistService.class).create().get();
        // Any bindService by the app for AssistService now gets this created service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AssistService.class),
                service.onBind(null));
        // setup moves the activity through create, start and resume, so it is in the foreground
        // when a test starts.
        activityController = Robolectric.buildActivity(Activity.class).setup();
        activity = activityController.get();
    }

    @After
    public void endSessionAndServer() {
        // Support ends before the consoles close and the server stops, so the app's logout can
        // still reach the server.
        Assist.endSupport();
        for (AgentConsole agent : agents) {
            agent.close();
        }
        server.stop();
    }

    /** The app's configuration for the server stand-in. */
    protected AssistConfigBuilder config() {
        AssistConfigBuilder builder = new AssistConfigBuilder(app);
        // Plain, non-secure connections to localhost on the server's chosen port.
        builder.setServerHost("localhost").setServerPort(server.getPort()).setConnectSecurely(false);
        return builder;
    }

    /** Idles the main looper until the condition holds, failing after 15 s. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // The main looper does not run on its own here, so each round idles it before sleeping 20
        // ms. Without that, work the SDK posts to the main thread would never happen.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The session (correlation id) the server gave the app at login. */
    protected String session() {
        // Precondition: a login has happened. With no issued tokens, next throws
        // NoSuchElementException.
        return server.getIssuedTokens().values().iterator().next();
    }

    /** Starts support with the config and waits until the consumer has opened its topics. */
    protected void startSession(AssistConfigBuilder config) throws InterruptedException {
        Assist.startSupport(config.build(), app, listener);
        // The session counts as started once the login has issued a token and at least two topics
        // are open for it.
        waitFor(() -> !server.getIssuedTokens().isEmpty() && server.getOpenTopics(session()).size() >= 2);
    }

    /** An agent console joined to the session. */
    protected AgentConsole joinAgent(String name) throws InterruptedException {
        // A console joined by this method keeps "default" permissions for both sets.
        AgentConsole agent = new AgentConsole("localhost", server.getPort(), session(), name);
        agents.add(agent);
        assertTrue(agent.connect(5000));
        // The console is ready once it knows the screen-share and input topic ids.
        waitFor(() -> agent.getScreenShareTopicId() != null && agent.getInputTopicId() != null);
        return agent;
    }
}
