/*
 * Web overlay that loads a local PDF viewer page and hands it a single document string.
 * displayData stores the string only if none is stored yet. When the page finishes loading, the
 * WebViewClient reads the string and either passes it to the page's displayPdf function or shows
 * the error. The page calls back through the PdfCallBack JavaScript bridge once rendering is done,
 * which marks the viewer as rendered and refreshes the draw callback view; orientation changes
 * refresh that view too. For the document to appear, displayData must run before the page finishes
 * loading.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicReference;

public class AssistDocumentOverlay extends AssistWebOverlayImpl {


    private static final String TAG = AssistDocumentOverlay.class.getSimpleName();
    private static final String DEFAULT_PDF_VIEWER_URL = "file:///android_asset/pdfviewer/index.html";

    /**
     * Set at most once, moving from null, by displayData; later calls are refused and logged.
     */
    AtomicReference<String> documentData = new AtomicReference<>(null);

    protected AssistDocumentOverlay(Context context, AssistSharedDocumentViewConstraints constraints,
                                    View parent,
                                    String url) {

        super(context, constraints, parent, url, true);

    }

    /**
     * Written from the JavaScript bridge when the viewer reports that rendering is done; this
     * class only logs it.
     */
    private boolean pdfViewerRendered = false;

    public AssistDocumentOverlay(Context context, AssistSharedDocumentViewConstraints constraints,
                                 View parent) {

        this(context, constraints, parent, DEFAULT_PDF_VIEWER_URL);
    }

    @Override
    public void orientationChanged() {
        super.orientationChanged();
        // On orientation change the position of the lines we draw becomes incorrect,
        // so ask for the view to be re-drawn, as this recalculates it.
        getDrawCallbackView().update();
    }

    @Override
    protected WebViewClient getWebviewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView webview, String url) {
                String dataToDisplay = getData();
                Log.i(TAG, "onPageFinished " + url + " have data? " + (dataToDisplay != null && !dataToDisplay.isEmpty()));
                // Null or empty data counts as nothing to show, so the error is displayed instead
                // of calling into the page.
                if (dataToDisplay != null && !dataToDisplay.isEmpty()) {
                    render(webview, dataToDisplay);
                } else {
                    displayError();
                }
            }
        };
    }


    @SuppressLint("AddJavascriptInterface")
    @Override
    protected void loadUrl(String url) {
        // Call back interface invoked when the pdf viewer has finished its initialisation,
        // so that drawings are only updated once the pdf viewer is displayed on screen
        final class PdfRenderedCallBack {
            /**
             * Called from JavaScript once the PDF viewer has rendered.
             */
            @JavascriptInterface
            public void onPdfRendered() {
                pdfViewerRendered = true;
                Log.v(TAG, "PDF now rendered");
                getDrawCallbackView().update();
            }
        }

        // Registered before loadUrl so the page load sees the PdfCallBack object; onPdfRendered is
        // invoked on a WebView background thread, not the UI thread.
        getWebView().addJavascriptInterface(new PdfRenderedCallBack(), "PdfCallBack");

        Log.i(TAG, "load url " + url);
        getWebView().loadUrl(url);

    }


    @Override
    protected String getLayoutId() {
        return "assist_closeable_document";
    }

    @Override
    protected String getErrorMessage() {
        return "There was an error when loading the shared document";
    }


    @Override
    public void displayData(String data) {
        // Succeeds only while no data is stored, so the first call wins; for example,
        // displayData("a") followed by displayData("b") keeps "a" and logs a warning.
        if (documentData.compareAndSet(null, data)) {

            Log.v(TAG, "displayData pdfViewerRendered=" + pdfViewerRendered);

        } else {
            Log.w(TAG, "could not set data to be displayed.");
        }
    }


    private void render(WebView webview, String data) {

        Log.v(TAG, "render PDF");

        // Pass the data as a properly escaped JavaScript string literal
        webview.evaluateJavascript("displayPdf(" + JSONObject.quote(data) + ");", null);
    }

    /**
     * Returns the stored string or null; it is protected, so subclasses can supply the data
     * another way.
     */
    protected String getData() {
        return documentData.get();
    }
}
