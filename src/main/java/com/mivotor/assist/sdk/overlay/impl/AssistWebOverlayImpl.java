package com.mivotor.assist.sdk.overlay.impl;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.overlay.AssistWebOverlay;
import com.mivotor.assist.sdk.overlay.view.AssistDrawCallbackView;
import com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener;
import com.mivotor.assist.sdk.overlay.view.impl.AssistSharedWebView;
import com.mivotor.assist.sdk.resources.ResourceHelper;

/**
 * Default implementation of the Shared Document Overlay, which can show an HTML page as well as a link to a web page.
 *
 */
public class AssistWebOverlayImpl extends AssistInteractiveOverlayImpl implements AssistWebOverlay {
    private static final String TAG = AssistWebOverlayImpl.class.getSimpleName();

    private String url;
    private Context context;
    private AssistSharedWebView webView;
    private AssistDrawCallbackView drawCallbackView;
    private View contentView;
    private ViewGroup contentContainer;
    private boolean failOnJSError = false;
    private final AssistSharedDocumentViewConstraints constraints;

    /**
     * When instantiating, the constraints and the url can be provided.
     *
     * @param context         The context passed to the base overlay.
     * @param constraints     The constraints set for this view.
     * @param parent          The parent view, whose context is used for the overlay content.
     * @param url             The url to load into the webView.
     */
    public AssistWebOverlayImpl(Context context, AssistSharedDocumentViewConstraints constraints, View parent, String url) {
        super(context, parent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // The overlay content uses the parent view's context, not the context argument, which goes
        // only to the base class. parent must be non-null.
        this.context = parent.getContext();
        this.url = url;
        this.constraints = constraints;
    }

    /**
     * When instantiating, the constraints and the url as well as a flag indicating whether the web view's JS errors should be shown to the user can be provided.
     *
     * @param context         The context passed to the base overlay.
     * @param constraints     The constraints set for this view.
     * @param parent          The parent view, whose context is used for the overlay content.
     * @param url             The url to load into the webView.
     * @param failOnJSError   Whether a JS error replaces the web page with an error message.
     */
    public AssistWebOverlayImpl(Context context, AssistSharedDocumentViewConstraints constraints, View parent, String url, boolean failOnJSError) {
        this(context, constraints, parent, url);
        this.failOnJSError = failOnJSError;
    }

    @Override
    @SuppressLint("NewApi")
    // Suppressed for web settings such as setAllowFileAccessFromFileURLs that need a newer API level
    public View getOverlayContent() {
        // Built on first call and cached. webView, contentContainer and drawCallbackView stay null
        // until then, so setOnViewChangedListener, displayError and displayData depend on this
        // having run.
        if (contentView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            contentView = inflater.inflate(ResourceHelper.getLayoutId(context, getLayoutId()), null);

            // With no constraints, the layout's own padding is kept.
            if (constraints != null) {
                contentView.setPadding(constraints.leftMargin(), constraints.topMargin(), constraints.rightMargin(), constraints.bottomMargin());
            }

            // The layout root must be an AssistDrawCallbackView or this cast throws. Overriding
            // layouts must keep that root type.
            drawCallbackView = (AssistDrawCallbackView) contentView;
            contentContainer = (ViewGroup) contentView.findViewById(ResourceHelper.getId(context, "assist_popup_content"));

            webView = new AssistSharedWebView(context);
            webView.setViewScreenShotRoot(contentView);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            // The page is laid out at its own viewport width and zoomed out to fit the overlay.
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    Log.d(TAG, cm.messageLevel().name() + ": " + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                    // Only errors carrying a positive line number replace the page. Other messages
                    // are just logged. Returning false keeps the WebView's default console
                    // handling.
                    if (failOnJSError && cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR && cm.lineNumber() > 0) {
                        displayError();
                    }
                    return false;
                }
            });

            webView.setWebViewClient(getWebviewClient());
            // A null url leaves the web view empty, and it is still added.
            loadUrl(url);
            contentContainer.addView(webView);
            View closeView = contentView.findViewById(ResourceHelper.getId(context, "assist_doc_close"));
            setButtonCloseListener(closeView);
        }
        return contentView;
    }

    protected void loadUrl(String url) {
        Log.i(TAG, "load url " + url);
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void setOnViewChangedListener(AssistOnViewChangedListener onViewChangedListener) {
        Log.v(TAG, "setOnViewChangedListener");
        getDrawCallbackView().setOnViewChangedListener(onViewChangedListener);
        webView.setOnViewChangedListener(onViewChangedListener);
    }

    /**
     * Used to display the error message to users in place of the web page.
     */
    @Override
    public void displayError() {
        // Once the web view has been replaced, the error is already showing.
        if (webView.getParent() == null) {
            return;
        }
        contentContainer.removeView(webView);
        TextView textView = new TextView(context);
        textView.setText(getErrorMessage());
        textView.setTextColor(Color.BLACK);

        ViewGroup.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.CENTER);

        contentContainer.addView(textView);
    }

    protected String getErrorMessage() {
        return "There was an error when loading the web page";
    }

    protected WebViewClient getWebviewClient() {
        return new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Once the page has loaded, let the draw callback view pick up the new content.
                getDrawCallbackView().update();
            }
        };
    }

    /**
     * Used to override the layout used by this overlay.
     */
    protected String getLayoutId() {
        // Resource name resolved through ResourceHelper. A replacement layout must still contain
        // assist_popup_content and assist_doc_close.
        return "assist_closeable_document";
    }

    @Override
    public AssistDrawCallbackView getDrawCallbackView() {
        return drawCallbackView;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void displayData(String jsCode) {
        if (jsCode != null) {
            // The script's result is discarded. A null script is ignored.
            webView.evaluateJavascript(jsCode, null);
        }
    }
}
