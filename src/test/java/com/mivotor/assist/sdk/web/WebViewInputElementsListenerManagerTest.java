/*
 * Checks that WebViewInputElementsListenerManager delivers each call made on a WebView's
 * "inputElementsCallback" JavaScript interface only to the listener registered for that same
 * WebView. Two WebViews are made supported, and each gets a listener that writes its own name and
 * the event into one shared list. The test then takes the object registered on each WebView under
 * that interface name from Robolectric's shadow. It calls that object directly, as a page would,
 * and compares the list with the expected entries.
 */
package com.mivotor.assist.sdk.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A page's calls on its "inputElementsCallback" bridge reach the listeners of its own WebView only.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewInputElementsListenerManagerTest {

    /**
     * JUnit makes a new test instance for each test method, so the activity, the manager and the
     * list start fresh every time. The activity is built and set up only so that the WebViews have
     * a context to be created in.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final WebViewInputElementsListenerManager manager = new WebViewInputElementsListenerManager();
    private final List<String> heard = new ArrayList<>();

    @Test
    public void eachWebViewsBridgeCallsOnlyItsListeners() {
        WebView first = webViewHeardAs("first");
        WebView second = webViewHeardAs("second");

        bridgeOf(first).onNewInputElements("{}");
        bridgeOf(second).onInputElementChanged("{}");

        // The order of the two entries is first, then second. A call routed to the wrong WebView's
        // listener would add "second elements" or "first changed" instead.
        assertEquals(List.of("first elements", "second changed"), heard);
    }

    private WebView webViewHeardAs(String name) {
        WebView webView = new WebView(activity);
        // The WebView is made supported before its listener is added, and the helper keeps this
        // order for every view it creates.
        manager.addSupportedWebView(webView);
        manager.addListenerForWebView(webView, new WebViewInputElementsListener() {
            @Override
            public void onNewInputElements(String elements) {
                heard.add(name + " elements");
            }

            @Override
            public void onInputElementClicked(String element, int x, int y) {
                heard.add(name + " clicked");
            }

            @Override
            public void onInputElementChanged(String element) {
                heard.add(name + " changed");
            }

            @Override
            public void onNoInputElements() {
                heard.add(name + " none");
            }

            @Override
            public void onPageUnloaded() {
                heard.add(name + " unloaded");
            }
        });
        return webView;
    }

    private static WebViewInputElementsListener bridgeOf(WebView webView) {
        // The cast holds only if the object registered as "inputElementsCallback" implements
        // WebViewInputElementsListener; otherwise a ClassCastException fails the test.
        return (WebViewInputElementsListener) shadowOf(webView).getJavascriptInterface("inputElementsCallback");
    }
}
