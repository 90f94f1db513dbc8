/*
 * Runs whole support sessions through the public Assist calls against AssistServerStub and
 * AgentConsole. Covers login and topic opening, error reporting, the cobrowse consent dialog, what
 * the agent's picture shows, and how a session ends. Each test starts its session through
 * SessionTestBase. The `events` strings written by the listeners are what the tests wait on, and a
 * fixed two-second wait stands in where the test must show that something did not happen.
 */
package com.mivotor.assist.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import com.mivotor.assist.sdk.config.impl.AssistCobrowseListener;
import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.sdk.config.impl.ConnectionProfile;
import com.mivotor.assist.stubs.agent.AgentConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * A session started through Assist as an app starts it, against the server stand-in and the agent
 * console: its start, the agent getting cobrowse, and its end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AssistApplicationImpl.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssistSessionTest extends SessionTestBase {

    /**
     * This is the message code the agent console counts after Assist.endSupport.
     */
    private static final int END_SUPPORT_MESSAGE = 7001;

    @Override
    protected AssistConfigBuilder config() {
        AssistConfigBuilder builder = super.config();
        builder.setErrorListener(event -> events.add("error " + event.getError()));
        builder.setCobrowseListener(new AssistCobrowseListener() {
            @Override
            public void onCobrowseActive() {
                events.add("active");
            }

            @Override
            public void onCobrowseInactive() {
                events.add("inactive");
            }
        });
        return builder;
    }

    @Test
    public void startSupportWithAConfigJoinsRootAndOpensTheSessionTopics() throws Exception {
        startSession(config());
        AgentConsole agent = joinAgent("agent1");

        // The app must open both a shared-window topic and an input topic, and the server keeps
        // each topic's JSON description as a string.
        assertTrue(server.getOpenTopics(session()).containsValue("{\"interactive\":true,\"type\":\"shared-window\"}"));
        assertTrue(server.getOpenTopics(session()).containsValue("{\"type\":\"input\"}"));
        // The two participants are the agent itself and the app's consumer, which the next line
        // checks by role.
        assertEquals(2, agent.getParticipants().size());
        assertTrue(server.getParticipants(session()).containsValue("{\"role\":\"consumer\"}"));
    }

    @Test
    public void startSupportWithTheDefaultConfigurationReadsThePreferences() throws Exception {
        // commit writes synchronously, so the host, port and secure flag are in place before
        // startSupport reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("assist-host", "localhost")
                .putString("assist-port", String.valueOf(server.getPort()))
                .putString("assist-secure", "false")
                .commit();

        // This overload takes no configuration, so the server address can only come from the
        // preferences written above.
        Assist.startSupport(app, listener);

        waitFor(() -> !server.getIssuedTokens().isEmpty() && server.getOpenTopics(session()).size() == 2);
    }

    @Test
    public void refusedLoginAndSecondStartAreReported() throws Exception {
        server.setRefuseLogins(true);
        // While logins are refused, starting support must report SESSION_CREATION_FAILURE through
        // the error listener.
        Assist.startSupport(config().build(), app, listener);
        waitFor(() -> events.contains("error SESSION_CREATION_FAILURE"));

        server.setRefuseLogins(false);
        startSession(config());
        // A start while a session is already running must report SESSION_IN_PROGRESS.
        Assist.startSupport(config().build(), app, listener);
        waitFor(() -> events.contains("error SESSION_IN_PROGRESS"));
    }

    @Test
    public void aSecureLoginLeavesTheAppsOtherHttpsConnectionsAlone() throws Exception {
        // Captures the process-wide HTTPS defaults so they can be compared after a secure login
        // attempt.
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        AssistConfigBuilder config = config();
        // A port nothing listens on: the login fails after its connection is set up.
        try (ServerSocket closed = new ServerSocket(0)) {
            config.setServerPort(closed.getLocalPort());
        }
        // The verifier accepts every host name. If it were installed process-wide, the default
        // verifier would change.
        config.setConnectSecurely(true).setHostnameVerifier((host, session) -> true);

        Assist.startSupport(config.build(), app, listener);

        waitFor(() -> events.contains("error SESSION_CREATION_FAILURE"));
        // assertSame checks identity: the login must not have replaced either process-wide
        // default.
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void endSupportBeforeAStartOrWhileItsLoginIsPendingStartsNoSession() throws Exception {
        // Nothing to end yet; then an end while the login is still on its way.
        ((AssistApplication) app).getAssistCore().endSupport();
        Assist.startSupport(config().build(), app, listener);
        // endSupport follows startSupport immediately, so it runs while the login request is still
        // on its way.
        Assist.endSupport();

        // An issued token shows the login reached the server. The next two lines then wait a
        // further two seconds so a late join would have time to show up.
        waitFor(() -> !server.getIssuedTokens().isEmpty());
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertTrue(server.getParticipants(session()).isEmpty());
    }

    /**
     * Each view is 200×200, so the point at offset 100, 100 is its centre.
     */
    private View coloured(int colour) {
        View view = new View(activity);
        view.setBackgroundColor(colour);
        view.setLayoutParams(new LinearLayout.LayoutParams(200, 200));
        return view;
    }

    /**
     * Reads the agent's picture at the view's centre. The status bar height is subtracted because
     * the picture starts below it. The mask 0xffffff drops alpha, so opaque green 0xff00ff00
     * becomes 0x00ff00 and a masked, black pixel becomes 0.
     */
    private int pictureColour(AgentConsole agent, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int statusBar = ScreenHelper.getStatusBarHeight(activity);
        return agent.getScreenWindow().getPixel(location[0] + 100, location[1] - statusBar + 100) & 0xffffff;
    }

    /**
     * Joins an agent, asks for cobrowse and waits until the app shows its consent dialog.
     */
    private AgentConsole agentAskingForCobrowse() throws Exception {
        AgentConsole agent = joinAgent("agent1");
        agent.requestCobrowse();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return agent;
    }

    @Test
    public void allowedAgentSeesTheScreenWithPrivateViewsMaskedUntilItLeaves() throws Exception {
        LinearLayout layout = new LinearLayout(activity);
        View shown = coloured(Color.GREEN);
        View hidden = coloured(Color.RED);
        // A view tagged PRIVATE_VIEW_TAG must appear to the agent as 0, with nothing of its red
        // showing.
        hidden.setTag(Assist.PRIVATE_VIEW_TAG, true);
        layout.addView(shown);
        layout.addView(hidden);
        activity.setContentView(layout);
        startSession(config());

        AgentConsole agent = agentAskingForCobrowse();
        // The positive button gives consent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The wait only ends once the shown view's green has reached the agent, so the check of
        // the hidden view reads a picture that is already drawn.
        waitFor(() -> agent.isInCobrowse() && events.contains("active") && agent.getScreenWindow() != null
                && pictureColour(agent, shown) == 0x00ff00);
        assertEquals(0, pictureColour(agent, hidden));

        agent.leaveCobrowse();
        waitFor(() -> events.contains("inactive"));
    }

    @Test
    public void rejectedAgentGetsNoScreen() throws Exception {
        startSession(config());
        AgentConsole agent = agentAskingForCobrowse();

        // The negative button refuses the agent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
        // After two seconds the refused agent must be outside cobrowse and must have received no
        // screen chunks.
        assertTrue(!agent.isInCobrowse() && agent.getScreenChunkCount() == 0);
    }

    @Test
    public void aConsentDialogLeftWithTheBackButtonAsksAgainOnTheNextRequest() throws Exception {
        startSession(config());
        agentAskingForCobrowse();
        AlertDialog left = ShadowAlertDialog.getLatestAlertDialog();

        // Leaving the dialog with back neither accepts nor refuses.
        left.onBackPressed();
        joinAgent("agent2").requestCobrowse();

        // A new dialog for the second agent's request shows that the dismissal did not stop the
        // app from asking again.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != left);
    }

    @Test
    public void endSupportTellsTheAgentLogsOutAndReportsTheEnd() throws Exception {
        startSession(config());
        AgentConsole agent = joinAgent("agent1");
        // The only token issued so far belongs to this session's login.
        String token = server.getIssuedTokens().keySet().iterator().next();

        Assist.endSupport();

        // Both conditions must hold together: the agent gets exactly one end message, and the
        // server records that token as logged out.
        waitFor(() -> agent.countMessages(END_SUPPORT_MESSAGE) == 1 && server.getLoggedOutTokens().contains(token));
        assertTrue(events.contains("ended"));
    }

    @Test
    public void connectionLostPastTheLastRetryEndsTheSession() throws Exception {
        AssistConfigBuilder config = config();
        // The retry interval and reconnect timeout are short, so the session gives up well inside
        // waitFor's 15 s limit.
        config.setConnectionProfile(new ConnectionProfile.Builder()
                .setRetryIntervals(0.2).setReconnectTimeouts(0.5).build());
        startSession(config);

        // Stopping the server drops the connection, and no retry can succeed.
        server.stop();

        waitFor(() -> events.contains("ended"));
    }
}
