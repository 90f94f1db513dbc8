/*
 * Runs end-to-end tests of document sharing in a cobrowse session: the agent pushes images, PDFs
 * and web pages by URL or as raw bytes, and the app shares a stream or a URL of its own. Each test
 * opens a session through SessionTestBase and joins an AgentConsole as agent1. It asks for
 * cobrowse and waits until the console has joined the screen share and the app's cobrowse listener
 * has logged "active". The two document listeners append short strings to documentEvents, which
 * the tests poll. The console's push states and document windows show what the agent sees.
 */
package com.mivotor.assist.sdk.window.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.mivotor.assist.sdk.config.impl.AssistCobrowseListener;
import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentAuthEvent;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentReceivedListener;
import com.mivotor.assist.sdk.core.Assist;
import com.mivotor.assist.sdk.core.AssistApplication;
import com.mivotor.assist.sdk.core.AssistApplicationImpl;
import com.mivotor.assist.sdk.core.AssistDocumentShareManager;
import com.mivotor.assist.sdk.core.AssistSharedDocument;
import com.mivotor.assist.sdk.core.AssistSharedDocumentClosedEvent;
import com.mivotor.assist.sdk.core.AssistSharedDocumentListener;
import com.mivotor.assist.sdk.core.SessionTestBase;
import com.mivotor.assist.sdk.core.exceptions.AssistInvalidContentTypeException;
import com.mivotor.assist.sdk.core.exceptions.AssistNotInCobrowseException;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.overlay.AssistWebOverlay;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.stubs.agent.AgentConsole;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The agent pushes a document and the app shares one in a cobrowse session, against the
 * server stand-in (its docs folder serves pushed URLs) and the agent console stand-in.
 * WebView runs no page here: its client, its PdfCallBack bridge and its drawing are driven by hand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AssistApplicationImpl.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest extends SessionTestBase {

    /**
     * The rule gives each test a fresh folder, which is deleted afterwards. Tests that call
     * serveFolder(docs.getRoot()) expose its files at matching paths: a file at docs/blue.png is
     * pushed as "/docs/blue.png", and page.html at the root is pushed as "/page.html".
     */
    @Rule
    public TemporaryFolder docs = new TemporaryFolder();

    /**
     * A copy-on-write list lets listeners append from other threads while the test thread calls
     * contains() in its polling loops. Each read works on a snapshot, so it never throws
     * ConcurrentModificationException.
     */
    private final List<String> documentEvents = new CopyOnWriteArrayList<>();

    private final AssistSharedDocumentReceivedListener received = new AssistSharedDocumentReceivedListener() {
        @Override
        public void onDocumentReceived(AssistSharedDocument document) {
            // Entries read "received <id> <metadata>", and a null metadata concatenates as "null".
            // So a push without metadata logs, for example, "received 12 null".
            documentEvents.add("received " + document.getId() + " " + document.getMetadata());
        }

        @Override
        public void onDocumentClosed(AssistSharedDocumentClosedEvent event) {
            // The source is printed as the enum's name. The tests expect AGENT after the agent's
            // 1004 close and CONSUMER after the user taps the close button.
            documentEvents.add("closed " + event.getSharedDocument().getId() + " " + event.getSource());
        }

        @Override
        public void onError(AssistSharedDocument document) {
            documentEvents.add("error " + document.getId());
        }
    };

    /**
     * This listener hears about documents the app shares itself. Its entries carry no id, so the
     * share test clears documentEvents between shares to tell the two "opened" entries apart.
     */
    private final AssistSharedDocumentListener shared = new AssistSharedDocumentListener() {
        @Override
        public void onOpened(AssistSharedDocument document) {
            documentEvents.add("opened");
        }

        @Override
        public void onDocumentClosed(AssistSharedDocumentClosedEvent event) {
            documentEvents.add("closed " + event.getSource());
        }

        @Override
        public void onError(AssistSharedDocument document) {
            documentEvents.add("error");
        }
    };

    /** The app accepts cobrowse itself, and hears of cobrowse starting and of received documents. */
    @Override
    protected AssistConfigBuilder config() {
        AssistConfigBuilder config = super.config();
        // Cobrowse is accepted inside the auth listener as soon as the SDK asks it, so no test has
        // to answer a cobrowse prompt.
        config.setCobrowseAuthListener(event -> event.acceptCobrowse());
        config.setSharedDocumentReceivedListener(received);
        config.setCobrowseListener(new AssistCobrowseListener() {
            @Override
            public void onCobrowseActive() {
                // events is the base class's list. cobrowse() waits for this entry as well as the
                // console's membership, so both sides agree that cobrowse is on.
                events.add("active");
            }

            @Override
            public void onCobrowseInactive() {
            }
        });
        return config;
    }

    private AgentConsole cobrowse(AgentConsole agent) throws InterruptedException {
        // The agent asks for cobrowse, and the console joins the screen-share topic once it is
        // ALLOWED. Either of the two conditions may become true first, so both are waited for
        // together.
        agent.requestCobrowse();
        waitFor(() -> agent.isInCobrowse() && events.contains("active"));
        return agent;
    }

    private AgentConsole cobrowsingAgent(AssistConfigBuilder config) throws InterruptedException {
        // The session has to be open before the agent can join it. The agent is returned already
        // cobrowsing.
        startSession(config);
        return cobrowse(joinAgent("agent1"));
    }

    /** Waits while the main looper's clock runs on, so the 1 s throttles of the overlays fire. */
    private void waitAdvancing(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            // Each poll moves the paused main looper 100 ms of virtual time, so a 1 s throttle has
            // fired after about ten polls. The condition is read after the advance, so it sees the
            // work that the advance ran.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static byte[] png(int colour) {
        // Builds a 120×80 bitmap of one colour, encoded losslessly as PNG. The tests read pixel
        // (60, 40), the centre, and mask off alpha to compare the colour.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** PDF-headed bytes spanning three of the console's 32 KiB push chunks. */
    private static byte[] pdf() {
        // 80 KiB is 81920 bytes, which splits as 32768 + 32768 + 16384: two full chunks and one
        // partial chunk. The fixed seed 7 makes every call return identical bytes, which the share
        // test relies on when it calls pdf() twice and compares the encodings.
        byte[] pdf = new byte[80 * 1024];
        new Random(7).nextBytes(pdf);
        byte[] header = "%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII);
        // The first nine bytes are overwritten with a PDF version header, so the data begins like
        // a PDF while the rest stays random.
        System.arraycopy(header, 0, pdf, 0, header.length);
        return pdf;
    }

    private AssistOverlay overlay() {
        List<AssistOverlay> overlays = ((AssistApplication) app).getAssistCore().getOverlayManager().getOverlays();
        // The newest overlay is the last one in the manager's list. Null means no overlay yet,
        // which the share test's instanceof check treats as not yet shown.
        return overlays.isEmpty() ? null : overlays.get(overlays.size() - 1);
    }

    /** The overlay's WebView as a device shows it: the page loaded, the PDF rendered, the page drawn. */
    private ShadowWebView pageShown() throws Exception {
        // The cast throws ClassCastException for an image overlay, so call this only once a PDF or
        // web page is showing.
        WebView webView = ((AssistWebOverlay) overlay()).getWebView();
        ShadowWebView shadow = shadowOf(webView);
        // Replays the page finishing loading at the URL last loaded, through the WebViewClient the
        // SDK set.
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        Object bridge = shadow.getJavascriptInterface("PdfCallBack");
        // Only a PDF page has a "PdfCallBack" interface registered; for a plain web page the
        // bridge is null and this step is skipped.
        if (bridge != null) {
            // The method is looked up by reflection because the test holds the bridge only as an
            // Object. setAccessible lets the call go through even if the bridge's class is not
            // public.
            Method rendered = bridge.getClass().getMethod("onPdfRendered");
            rendered.setAccessible(true);
            rendered.invoke(bridge);
        }
        // The bitmap is thrown away; only the draw call made on the WebView matters.
        webView.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        return shadow;
    }

    private void answerDialog(AlertDialog previous, int button) throws InterruptedException {
        // Waits for a dialog different from previous, so a dialog already answered is never
        // clicked again. Passing null as previous accepts the first dialog that appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void agentPushesAnImageByUrlThenMovesResizesAndClosesItsWindowAndTheUserClosesAnother() throws Exception {
        File folder = docs.newFolder("docs");
        Files.write(new File(folder, "blue.png").toPath(), png(Color.BLUE));
        server.serveFolder(docs.getRoot());
        // The document auth handler accepts each push itself, so these URL pushes show no dialog.
        AgentConsole agent = cobrowsingAgent(config().setSharedDocumentAuthHandler(AssistSharedDocumentAuthEvent::acceptDocument));

        // The "#sharedDocMetadata=hello" fragment becomes the document's metadata, which the
        // received listener logs as "received 7 hello".
        agent.pushUrl(7, "/docs/blue.png#sharedDocMetadata=hello");
        // "shown" is the console's state once the consumer sends 4008 for id 7. A chunk count
        // above zero shows that the image reached the agent's document window.
        waitFor(() -> "shown".equals(agent.getPushState(7)) && documentEvents.contains("received 7 hello")
                && agent.getOpenDocumentWindow() != null && agent.getOpenDocumentWindow().getChunkCount() > 0);
        AgentConsole.WindowState window = agent.getOpenDocumentWindow();
        assertEquals(Integer.valueOf(7), window.getSharedItemId());
        // Pixel (60, 40) is the image's centre. Masking with 0xffffff drops alpha, so blue reads
        // 0x0000ff.
        assertEquals(0x0000ff, window.getPixel(60, 40) & 0xffffff);

        AssistOverlay overlay = overlay();
        // A 1002 message from the agent moves the overlay. The loop polls the overlay's on-screen
        // location until it reads (30, 40).
        agent.moveWindow(window.getTopicId(), 30, 40);
        int[] location = new int[2];
        waitFor(() -> {
            overlay.getLocationOnScreen(location);
            return location[0] == 30 && location[1] == 40;
        });
        agent.resizeWindow(window.getTopicId(), 60, 40);
        // The resize passes through the overlay's 1 s throttle, hence waitAdvancing. The agent's
        // window reaching width 60 shows that a 1001 with the new size came back from the SDK.
        waitAdvancing(() -> overlay.getContentView().getLayoutParams().width == 60 && window.getWidth() == 60);
        agent.closeWindow(window.getTopicId());
        // The console marks the window closed when its topic closes or when the consumer leaves
        // it.
        waitFor(() -> !overlay.isShowing() && documentEvents.contains("closed 7 AGENT") && window.isClosed());

        // This second push carries no metadata. It waits for a fresh open document window, because
        // window 7 now counts as closed.
        agent.pushUrl(8, "/docs/blue.png");
        waitFor(() -> "shown".equals(agent.getPushState(8)) && agent.getOpenDocumentWindow() != null
                && agent.getOpenDocumentWindow().getChunkCount() > 0);
        View close = overlay().getContentView().findViewById(ResourceHelper.getId(app, "assist_doc_close"));
        // A lone ACTION_UP is dispatched to the close view. The test expects the document to close
        // with source CONSUMER and the agent to be left with no open document window.
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> documentEvents.contains("closed 8 CONSUMER") && agent.getOpenDocumentWindow() == null);
    }

    @Test
    public void agentPushesAPdfInChunksOnceTheDialogAllowsItAndHearsOfARefusalAndAFailure() throws Exception {
        // With no document auth handler configured, each data push waits on a dialog that the test
        // answers.
        AgentConsole agent = cobrowsingAgent(config());
        byte[] pdf = pdf();

        // pushData sends 4003 and then 4012 with "notes". The chunks follow only after the
        // consumer's 4006, that is, after the positive button below.
        agent.pushData(9, "application/pdf", pdf, "notes");
        // No dialog has appeared yet in this test, so null accepts the first one.
        answerDialog(null, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "shown".equals(agent.getPushState(9)) && documentEvents.contains("received 9 notes"));
        ShadowWebView page = pageShown();
        assertEquals("file:///android_asset/pdfviewer/index.html", page.getLastLoadedUrl());
        for (String asset : new String[] {"index.html", "pdfjs/pdf.min.js", "pdfjs/pdf.worker.min.js"}) {
            app.getAssets().open("pdfviewer/" + asset).close(); // packaged, or this throws
        }
        // The PDF crosses three 32 KiB chunks, yet the viewer gets a single displayPdf call. That
        // call carries the whole file, reassembled in order, as unwrapped Base64 quoted as a
        // JavaScript string.
        assertTrue("the whole PDF, reassembled, goes to the viewer", page.getLastEvaluatedJavascript().equals(
                "displayPdf(" + JSONObject.quote(Base64.encodeToString(pdf, Base64.NO_WRAP)) + ");"));
        waitAdvancing(() -> agent.getOpenDocumentWindow() != null && agent.getOpenDocumentWindow().getChunkCount() > 0);

        // This dialog is remembered so that answerDialog waits for the next one and does not click
        // this one again.
        AlertDialog allowed = ShadowAlertDialog.getLatestAlertDialog();
        agent.pushData(10, "image/png", png(Color.RED), null);
        // Refusing the dialog should make the SDK answer 4007, which the console records as
        // "rejected".
        answerDialog(allowed, AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> "rejected".equals(agent.getPushState(10)));

        AlertDialog rejected = ShadowAlertDialog.getLatestAlertDialog();
        // These bytes are labelled PNG but do not decode. Once allowed, the document fails, and
        // both the agent (4009, "failed") and the received listener's onError hear of it.
        agent.pushData(11, "image/png", "not an image".getBytes(StandardCharsets.US_ASCII), null);
        answerDialog(rejected, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "failed".equals(agent.getPushState(11)) && documentEvents.contains("error 11"));
    }

    @Test
    public void agentPushesAWebPageByUrlAndHearsOfAMissingImage() throws Exception {
        Files.write(docs.newFile("page.html").toPath(), "<html><body>Hello</body></html>".getBytes(StandardCharsets.UTF_8));
        server.serveFolder(docs.getRoot());
        AgentConsole agent = cobrowsingAgent(config().setSharedDocumentAuthHandler(AssistSharedDocumentAuthEvent::acceptDocument));

        agent.pushUrl(12, "/page.html");
        waitFor(() -> "shown".equals(agent.getPushState(12)) && documentEvents.contains("received 12 null"));
        // The relative push "/page.html" is loaded at the server's own host and port.
        assertEquals("http://localhost:" + server.getPort() + "/page.html", pageShown().getLastLoadedUrl());
        // The page has been drawn by pageShown; after the throttle the agent's window should
        // receive chunks.
        waitAdvancing(() -> agent.getOpenDocumentWindow() != null && agent.getOpenDocumentWindow().getChunkCount() > 0);

        // Nothing is served at /missing.png, so the push must fail on both the agent's side and
        // the listener's side.
        agent.pushUrl(13, "/missing.png");
        waitFor(() -> "failed".equals(agent.getPushState(13)) && documentEvents.contains("error 13"));
    }

    @Test
    public void appSharesAnImageStreamAndAPdfUrlInCobrowseOnlyAndOnlyOfKnownTypes() throws Exception {
        File pdf = docs.newFile("leaflet.pdf");
        Files.write(pdf.toPath(), pdf());
        server.serveFolder(docs.getRoot());
        startSession(config());
        AgentConsole agent = joinAgent("agent1");
        AssistDocumentShareManager manager = Assist.getDocumentShareManager();
        // Sharing before cobrowse throws at once. At this point the agent has joined the session
        // but has not yet asked for cobrowse.
        assertThrows(AssistNotInCobrowseException.class,
                () -> manager.shareDocument(new ByteArrayInputStream(png(Color.GREEN)), "image/png", shared));
        cobrowse(agent);

        manager.shareDocument(new ByteArrayInputStream(png(Color.GREEN)), "image/png", shared);
        waitFor(() -> documentEvents.contains("opened") && agent.getOpenDocumentWindow() != null
                && agent.getOpenDocumentWindow().getChunkCount() > 0);
        // The centre pixel of the green image must reach the agent's window as 0x00ff00.
        assertEquals(0x00ff00, agent.getOpenDocumentWindow().getPixel(60, 40) & 0xffffff);

        // The list is cleared so that the "opened" waited for below can only come from the PDF
        // share.
        documentEvents.clear();
        manager.shareDocumentUrl(new URL("http://localhost:" + server.getPort() + "/leaflet.pdf"), "application/pdf", shared);
        waitFor(() -> documentEvents.contains("opened") && overlay() instanceof AssistWebOverlay);
        // Compares only the first 40 characters: the opening quote and 39 Base64 characters. pdf()
        // returns the same bytes on every call, so this is the file served above.
        assertTrue(pageShown().getLastEvaluatedJavascript().startsWith(
                "displayPdf(" + JSONObject.quote(Base64.encodeToString(pdf(), Base64.NO_WRAP)).substring(0, 40)));
        // Accepts any window of kind WINDOW with a chunk. getOpenDocumentWindow looks only at
        // windows of kind DOCUMENT, whose metadata carries sharedItemId or closeable.
        waitAdvancing(() -> agent.getWindows().stream()
                .anyMatch(w -> AgentConsole.WINDOW.equals(w.getKind()) && w.getChunkCount() > 0));

        // A text type is refused with AssistInvalidContentTypeException for a stream share.
        assertThrows(AssistInvalidContentTypeException.class,
                () -> manager.shareDocument(new ByteArrayInputStream(new byte[1]), "text/plain", shared));
        // The same type rule applies to a URL share.
        assertThrows(AssistInvalidContentTypeException.class,
                () -> manager.shareDocumentUrl(new URL("http://localhost/a.txt"), "text/plain", shared));
    }

    @Test
    public void anHttpsPushUsesTheConfiguredChecksOnItsOwnConnectionOnly() throws Exception {
        // The JVM-wide HTTPS defaults are captured before the session starts so they can be
        // compared afterwards.
        SSLSocketFactory appFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier appVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore gives the platform's default trust anchors; the first
        // trust manager is handed to the SDK.
        trust.init((KeyStore) null);
        AgentConsole agent = cobrowsingAgent(config().setSharedDocumentAuthHandler(AssistSharedDocumentAuthEvent::acceptDocument)
                .setTrustManager(trust.getTrustManagers()[0]).setHostnameVerifier((host, session) -> false));

        agent.pushUrl(14, "https://localhost:1/blue.png"); // nothing listens there
        // Nothing listens on port 1, so the push must end as "failed".
        waitFor(() -> "failed".equals(agent.getPushState(14)));
        // The same default objects afterwards mean that the push left the JVM-wide factory and
        // verifier as they were.
        assertSame(appFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(appVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void aWebPageReplacedBeforeItsOverlayExistsGivesWayToTheNextDocument() throws Exception {
        Files.write(docs.newFile("page.html").toPath(), "<html><body>Hello</body></html>".getBytes(StandardCharsets.UTF_8));
        Files.write(docs.newFile("blue.png").toPath(), png(Color.BLUE));
        server.serveFolder(docs.getRoot());
        AgentConsole agent = cobrowsingAgent(config().setSharedDocumentAuthHandler(AssistSharedDocumentAuthEvent::acceptDocument));

        agent.pushUrl(15, "/page.html");
        // The main looper stays still, so the page's window opens but its overlay is not made yet.
        assertTrue(agent.waitFor(() -> agent.getOpenDocumentWindow() != null, 5000));
        // The image is pushed while the page's overlay has not been made yet. The test passes only
        // if the image still reaches "shown".
        agent.pushUrl(16, "/blue.png");
        waitFor(() -> "shown".equals(agent.getPushState(16)));
    }

    @Test
    public void aPdfThatFailsToLoadShowsOneErrorOverlayWhoseCloseIsReported() throws Exception {
        // The folder stays empty, so /missing.pdf is not found.
        server.serveFolder(docs.getRoot());
        AgentConsole agent = cobrowsingAgent(config().setSharedDocumentAuthHandler(AssistSharedDocumentAuthEvent::acceptDocument));

        agent.pushUrl(17, "/missing.pdf");
        // hasPosition is true once a 1002 has arrived for the window, which means the error
        // overlay was placed.
        waitFor(() -> documentEvents.contains("error 17") && agent.getOpenDocumentWindow() != null
                && agent.getOpenDocumentWindow().hasPosition());
        // agent.waitFor returns false when the condition never holds. So for 500 ms documentEvents
        // must hold nothing beyond "error 17", in particular no closed entry.
        assertFalse("no close while the error shows", agent.waitFor(() -> documentEvents.size() > 1, 500));
        View close = overlay().getContentView().findViewById(ResourceHelper.getId(app, "assist_doc_close"));
        close.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> documentEvents.contains("closed 17 CONSUMER") && agent.getOpenDocumentWindow() == null);
    }
}
