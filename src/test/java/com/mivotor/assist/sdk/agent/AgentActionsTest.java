/*
 * Robolectric tests that start an Assist session, join a stub agent console and drive the agent's
 * actions on the shared screen: annotations, spotlight, mouse clicks and form input. Each test
 * checks the effect on both sides, in the app's views and listeners and in the messages the agent
 * console received. Listener callbacks and the SDK write into shared lists from other threads, and
 * the test thread polls them through waitFor. Views that must be in the first screen are shown
 * before startSession, and every agent action comes after cobrowsingAgent returns.
 */
package com.mivotor.assist.sdk.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.mivotor.assist.sdk.config.impl.AssistAnnotationListener;
import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.sdk.core.Annotation;
import com.mivotor.assist.sdk.core.AnnotationContext;
import com.mivotor.assist.sdk.core.AnnotationDrawableView;
import com.mivotor.assist.sdk.core.AssistApplication;
import com.mivotor.assist.sdk.core.AssistApplicationImpl;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.ScreenHelper;
import com.mivotor.assist.sdk.core.SessionTestBase;
import com.mivotor.assist.sdk.overlay.impl.AssistSpotlightOverlayImpl;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.web.WebViewInputElementsListener;
import com.mivotor.assist.stubs.agent.AgentConsole;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * What the agent does on the shared screen, from the agent console against a session
 * started through Assist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AssistApplicationImpl.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgentActionsTest extends SessionTestBase {

    /**
     * SDK callbacks append here while waitFor lambdas read it, so a copy-on-write list is used.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the listener sets it on the SDK's thread and the test thread reads it. It
     * stays null until annotationContextInitialised fires, so it can be used only after the
     * annotation is ready.
     */
    private volatile AnnotationContext annotationContext;

    /**
     * Auto-accepting the cobrowse request lets requestCobrowse succeed with no user step in the
     * test.
     */
    private AssistConfigBuilder accepting() {
        AssistConfigBuilder builder = config();
        builder.setCobrowseAuthListener(event -> event.acceptCobrowse());
        return builder;
    }

    /** An agent in cobrowse, on the screen-share and input topics, that has the screen. */
    private AgentConsole cobrowsingAgent() throws InterruptedException {
        AgentConsole agent = joinAgent("agent1");
        agent.requestCobrowse();
        // The agent is returned only once it is in cobrowse, on the input topic and holds at least
        // one screen chunk, so later clicks and input have a screen to refer to.
        waitFor(() -> agent.isInCobrowse() && agent.isInInputTopic() && agent.getScreenChunkCount() > 0);
        return agent;
    }

    private AssistCore core() {
        // The running application is the Assist one set by @Config, and its core holds the overlay
        // manager that carries the annotation and spotlight overlays.
        return ((AssistApplication) app).getAssistCore();
    }

    @Test
    public void agentDrawsAndClearsAnnotationsAndALocalClearReachesTheAgent() throws Exception {
        AssistConfigBuilder config = accepting();
        config.setAnnotationListener(new AssistAnnotationListener() {
            @Override
            public void newAnnotation(Annotation annotation, String from) {
                heard.add("new from " + from);
            }

            @Override
            public void annotationsCleared() {
                heard.add("cleared");
            }

            @Override
            public void annotationContextInitialised(AnnotationContext context) {
                annotationContext = context;
            }

            @Override
            public void annotationContextEnded(AnnotationContext context) {
            }
        });
        startSession(config);
        AgentConsole agent = cobrowsingAgent();
        assertTrue(agent.openAnnotation());
        waitFor(agent::isAnnotationReady);

        // A green line from (10,10) to (200,200), stroke width 8, opacity 0.5.
        agent.draw("M10 10 L200 200", "#00ff00", "8", "0.5");
        waitFor(() -> heard.contains("new from agent1"));
        AnnotationDrawableView view = core().getOverlayManager().getAnnotationsOverlay().getAnnotationView();
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        // Opacity 0.5 comes out as alpha 127. Point (100,100) lies on the line, and (100,103) is 3
        // pixels off it, inside the half-width of 4, so the stroke width is applied too.
        assertEquals(Color.argb(127, 0, 255, 0), drawn.getPixel(100, 100));
        assertEquals(Color.argb(127, 0, 255, 0), drawn.getPixel(100, 103));

        agent.clearAnnotations();
        // Both sides must agree: the listener heard the clear and the view holds no annotations.
        waitFor(() -> heard.contains("cleared") && view.getAnnotations().isEmpty());

        agent.draw("M10 10 L200 200", "#00ff00", "8", "0.5");
        waitFor(() -> view.getAnnotations().size() == 1);
        // A clear started in the app must reach the agent as exactly one ANNOTATIONS_CLEARED
        // message.
        annotationContext.clearAnnotations();
        waitFor(() -> agent.countMessages(AgentConsole.ANNOTATIONS_CLEARED) == 1);

        // With clearing on screen change turned off, the next screen change must keep the drawn
        // annotation and send no further cleared message.
        annotationContext.setClearAnnotationsOnScreenChange(false);
        agent.draw("M10 10 L200 200", "#00ff00", "8", "0.5");
        waitFor(() -> view.getAnnotations().size() == 1);
        // The count is taken before the background change, so the wait below finishes only when a
        // new screen frame reaches the agent.
        int chunks = agent.getScreenChunkCount();
        activity.findViewById(android.R.id.content).setBackgroundColor(Color.BLUE);
        waitFor(() -> agent.getScreenChunkCount() > chunks);
        assertEquals(1, view.getAnnotations().size());
        assertEquals(1, agent.countMessages(AgentConsole.ANNOTATIONS_CLEARED));
    }

    @Test
    public void agentSpotlightShowsAtThePoint() throws Exception {
        startSession(accepting());
        AgentConsole agent = cobrowsingAgent();
        assertTrue(agent.openSpotlight());
        waitFor(agent::isSpotlightReady);

        // The cast to the implementation gives access to the overlay content, and the hierarchy
        // listener records each spot view added to it.
        ViewGroup overlay = (ViewGroup) ((AssistSpotlightOverlayImpl) core().getOverlayManager().getSpotlightOverlay())
                .getOverlayContent();
        List<View> spots = new CopyOnWriteArrayList<>();
        overlay.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                spots.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        agent.spotlight(120, 80);
        waitFor(() -> spots.size() == 1);
        View spot = spots.get(0);
        // The spot's centre is its position plus half its layout size, and it must fall within one
        // pixel of the agent's point (120,80).
        assertEquals(120, spot.getX() + spot.getLayoutParams().width / 2, 1);
        assertEquals(80, spot.getY() + spot.getLayoutParams().height / 2, 1);
    }

    @Test
    public void agentMouseClicksAButtonReportsATextInputAndGesturesOnAWebView() throws Exception {
        Button button = new Button(activity);
        button.setOnClickListener(v -> heard.add("clicked"));
        EditText text = new EditText(activity);
        text.setOnTouchListener((v, e) -> heard.add("text touched"));
        RecordingWebView web = new RecordingWebView();
        // The views are shown before the session starts, so the first screen the agent gets
        // already has them laid out.
        show(button, text, web);
        startSession(accepting());
        AgentConsole agent = cobrowsingAgent();

        agent.click(x(button), y(button));
        waitFor(() -> heard.contains("clicked"));

        // A click on a text field is not passed to the field, as the assertFalse below shows. It
        // is reported to the agent as INPUT_CLICKED instead.
        agent.click(x(text), y(text));
        waitFor(() -> agent.countMessages(AgentConsole.INPUT_CLICKED) == 1);
        AgentConsole.Received clicked = agent.getLastMessage(AgentConsole.INPUT_CLICKED);
        // Offset 2 carries the field's top edge in agent coordinates. With each view 80 high, that
        // is y(text) minus 40.
        assertEquals(y(text) - text.getHeight() / 2, clicked.u16(2));
        assertEquals("text", ((Map<?, ?>) ((Map<?, ?>) clicked.json(4)).get("clicked")).get("type"));
        assertFalse(heard.contains("text touched"));

        agent.click(x(web), y(web));
        // A click on the WebView becomes a simulateMouseEvent script call in coordinates local to
        // the WebView, here its centre. Only the prefix is checked, so later arguments are free.
        String expected = "javascript:simulateMouseEvent(" + web.getWidth() / 2 + ", " + web.getHeight() / 2 + ", ";
        waitFor(() -> web.calls.stream().anyMatch(c -> c.startsWith(expected)));
    }

    @Test
    public void agentAndUserFillTheAppsForm() throws Exception {
        EditText text = new EditText(activity);
        text.setText("old");
        CheckBox check = new CheckBox(activity);
        RadioGroup group = new RadioGroup(activity);
        group.addView(new RadioButton(activity));
        group.addView(new RadioButton(activity));
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new String[] {"red", "green"}));
        EditText password = new EditText(activity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The view tagged with the assist_ignore id must never be reported, and the password field
        // is set up alongside it.
        EditText ignored = new EditText(activity);
        ignored.setText("ignored");
        ignored.setTag(ResourceHelper.getId(activity, "assist_ignore"), "ASSIST-IGNORE-TAG");
        show(text, password, ignored, check, group, spinner);
        startSession(accepting());
        AgentConsole agent = cobrowsingAgent();
        waitFor(() -> agent.getLastInputElements() != null);
        // Every INPUT_ELEMENTS message is searched, not only the last, so the ignored field's
        // value must never have been sent.
        assertTrue(agent.getMessages(AgentConsole.INPUT_ELEMENTS).stream().noneMatch(m -> m.text(0).contains("ignored")));
        List<?> descriptors = (List<?>) agent.getLastInputElements().get("descriptors");
        Map<String, Integer> index = new HashMap<>();
        for (Object d : descriptors) {
            // Index per type, keeping the largest on duplicates. For the two radios this picks the
            // second one.
            index.merge((String) ((Map<?, ?>) d).get("type"), ((Number) ((Map<?, ?>) d).get("index")).intValue(), Math::max);
        }
        assertEquals(Set.of("text", "checkbox", "radio", "select"), index.keySet());
        // Five descriptors are text 1, checkbox 1, radio 2 and select 1, so neither the password
        // field nor the ignored field is listed.
        assertEquals(5, descriptors.size());

        agent.sendInput(index.get("text"), "new");
        agent.sendChecked(index.get("checkbox"), true);
        agent.sendChecked(index.get("radio"), true);
        // The select takes the option's text, so "green" should move the spinner to position 1.
        agent.sendInput(index.get("select"), "green");
        // A checked id other than -1 only shows that some radio button became checked.
        waitFor(() -> text.getText().toString().equals("new") && check.isChecked() && group.getCheckedRadioButtonId() != -1
                && spinner.getSelectedItemPosition() == 1);

        // A change typed on the device must flow back to the agent as an input change and as the
        // text descriptor's new value.
        text.setText("typed");
        waitFor(() -> agent.getLastInputChange() != null
                && "typed".equals(agent.getInputDescriptor(index.get("text")).get("value")));
    }

    @Test
    public void agentAndUserFillAWebFormThroughTheInjectedScripts() throws Exception {
        startSession(accepting());
        RecordingWebView web = new RecordingWebView();
        // Here the WebView is shown after the session starts, so the SDK injects its scripts into
        // a page that is already on screen.
        show(web);
        AgentConsole agent = cobrowsingAgent();
        waitFor(() -> web.calls.contains("javascript:getInputElementsWhenLoaded()"));
        // The injected scripts arrive Base64-encoded inside atob('...'). Each call is decoded and
        // joined, so the functions can be found whichever call carried them.
        String injected = web.calls.stream().filter(c -> c.contains("atob('")).map(c -> c.split("atob\\('")[1].split("'")[0])
                .map(code -> new String(Base64.getDecoder().decode(code), StandardCharsets.UTF_8))
                .collect(Collectors.joining());
        assertTrue(injected.contains("function getInputElementsWhenLoaded()") && injected.contains("var InputWrapper"));

        // The SDK registers a JavaScript interface named inputElementsCallback, and the test calls
        // it as the page would.
        WebViewInputElementsListener page = (WebViewInputElementsListener) shadowOf(web).getJavascriptInterface("inputElementsCallback");
        // The agent's input must come back in an updateElements call that carries the same
        // screenId, 3.
        page.onNewInputElements("{\"screenId\":3,\"descriptors\":[{\"index\":0,\"type\":\"text\",\"label\":\"City\",\"value\":\"\"}]}");
        waitFor(() -> agent.getInputDescriptor(0) != null);
        agent.sendInput(0, "Lyon");
        waitFor(() -> web.calls.stream().anyMatch(c -> c.startsWith("javascript:updateElements(") && c.contains("\"screenId\":3")
                && c.contains("Lyon")));

        // A change for index 5, which was never reported, comes first. The wait checks only index
        // 0, so that change must not stop the later one from reaching the agent.
        page.onInputElementChanged("{\"changed\":{\"index\":5,\"type\":\"text\",\"label\":\"Zip\",\"value\":\"06000\"}}");
        page.onInputElementChanged("{\"changed\":{\"index\":0,\"type\":\"text\",\"label\":\"City\",\"value\":\"Nice\"}}");
        waitFor(() -> agent.getLastInputChange() != null && "Nice".equals(agent.getInputDescriptor(0).get("value")));
    }

    private void show(View... views) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (View view : views) {
            // Each view gets a fixed 300 by 80 slot, stacked vertically, which the coordinate
            // helpers rely on.
            layout.addView(view, new LinearLayout.LayoutParams(300, 80));
        }
        activity.setContentView(layout);
        // Idling the main looper runs layout now, so sizes and screen positions are set before
        // anyone reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The agent's x (picture coordinates) of a view's centre. */
    private int x(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[0] + view.getWidth() / 2;
    }

    /** The agent's y (below the status bar) of a view's centre. */
    private int y(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The status bar height is taken off because the agent's picture starts below it.
        return at[1] + view.getHeight() / 2 - ScreenHelper.getStatusBarHeight(activity);
    }

    /** A WebView that keeps the scripts the SDK runs in it. */
    private class RecordingWebView extends WebView {
        /**
         * The SDK appends here while waitFor lambdas read it, so a copy-on-write list is used.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        RecordingWebView() {
            super(activity);
        }

        /** Robolectric's WebView takes no frame from layout (its provider does nothing): set it here. */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Without these calls the WebView would keep a zero size, and both its centre and the
            // expected simulateMouseEvent arguments would be wrong.
            setLeft(l);
            setTop(t);
            setRight(r);
            setBottom(b);
        }

        @Override
        public void loadUrl(String url) {
            // The URL is recorded instead of loaded, so javascript: calls show up in calls and are
            // never run.
            calls.add(url);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Scripts are only recorded, and the callback is never invoked.
            calls.add(script);
        }
    }
}
