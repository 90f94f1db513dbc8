/*
 * Shows a document one page at a time in the WebView of the parent document overlay, using a
 * viewer page bundled in the app's assets. The first call to getContentView builds everything. It
 * registers a JavaScript bridge object, loads the viewer page and wires the previous and next
 * buttons to viewer functions. When each page finishes loading, the web client points the script
 * global androidCallbacks at that bridge, runs the parent client's handler and refreshes the draw
 * callback view. The bridge reports page progress, which is posted to the main thread to update
 * the page label and loading spinner.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.resources.ResourceHelper;

public class AssistSinglePageDocumentOverlay extends AssistDocumentOverlay {
    private static final String TAG = AssistSinglePageDocumentOverlay.class.getSimpleName();
    private static final String pdfViewerUrl = "file:///android_asset/pdfviewer-legacy/index.html";

    private Context context;
    private View contentView;

    /**
     * Constructor for the Document Overlay.
     *
     * @param context application context used to access resources
     * @param parent  parent is only used to get the window token to attach the PopupWindow
     */
    public AssistSinglePageDocumentOverlay(Context context,
                                           AssistSharedDocumentViewConstraints sharedDocumentViewConstraints,
                                           View parent) {
        super(context, sharedDocumentViewConstraints, parent, null);
        this.context = context;
    }

    @Override
    public View getContentView() {
        Log.i(TAG, "get content view");
        // Caching the view means the bridge is registered, the viewer is loaded and the buttons
        // are wired only once.
        if (contentView == null) {
            contentView = super.getContentView();
            final TextView pageNumber = (TextView) contentView.findViewById(ResourceHelper.getId(context, "assist_doc_page_number"));
            final ProgressBar loadingBar = (ProgressBar) contentView.findViewById(ResourceHelper.getId(context, "assist_doc_loading_progress"));

            final Handler handler = new Handler(Looper.getMainLooper());
            final WebView webView = getWebView();

            class PdfAndroidCallbacks {

                /**
                 * JavascriptInterface methods run off the UI thread, so view changes are posted to
                 * the main looper.
                 */
                @JavascriptInterface
                public void onRenderingPage(final int num, final int totalPages) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "Page rendering");
                            // For example, num 3 and totalPages 10 show "3 / 10".
                            pageNumber.setText(Integer.toString(num) + " / " + totalPages);
                            loadingBar.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @JavascriptInterface
                public void onPageRendered(int num, int totalPages) {
                    Log.i(TAG, "Page rendered");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
            // Script first sees the object as androidCallbacksImpl. onPageFinished then assigns it
            // to androidCallbacks.
            webView.addJavascriptInterface(new PdfAndroidCallbacks(), "androidCallbacksImpl");

            Log.i(TAG, "loading pdfview " + pdfViewerUrl);
            webView.loadUrl(pdfViewerUrl);

            View button = contentView.findViewById(ResourceHelper.getId(context, "assist_doc_prev_button"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Running a javascript: URL calls the viewer's goPrevious function in the
                    // current page.
                    webView.loadUrl("javascript:goPrevious()");
                }
            });

            button = contentView.findViewById(ResourceHelper.getId(context, "assist_doc_next_button"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    webView.loadUrl("javascript:goNext()");
                }
            });
        }

        return contentView;
    }

    @Override
    protected void loadUrl(String url) {
        Log.i(TAG, "load url " + url);
        // A null url is ignored, which leaves the WebView on its current page.
        if (url != null) {
            getWebView().loadUrl(url);
        }
    }

    @Override
    public String getLayoutId() {
        return "assist_closeable_single_page_document";
    }

    @Override
    protected WebViewClient getWebviewClient() {
        // The parent's client is kept so that its onPageFinished still runs after the bridge alias
        // is set.
        final WebViewClient parentClient = super.getWebviewClient();

        return new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "onPageFinished url " + url);
                // setup js bridge
                view.loadUrl("javascript:androidCallbacks = androidCallbacksImpl");

                parentClient.onPageFinished(view, url);

                // The draw callback view is refreshed last, after the parent has handled the
                // finished page.
                getDrawCallbackView().update();
            }
        };
    }

    @Override
    public void resizePopupOnShow() {
        //no-op
    }
}
