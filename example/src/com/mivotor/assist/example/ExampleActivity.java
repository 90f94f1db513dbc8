/*
 * Builds a one-screen form in code and wires its buttons to the static Assist calls that start,
 * pause, resume and end support and share a document. The launching intent's extras are copied
 * into the default preferences before any view is built, so they are in place before Start support
 * can be pressed. The buttons, the URL field and the supportEnded flag are package-private so
 * ExampleRun can press the buttons, type a URL and watch for the end of support from outside the
 * activity.
 */
package com.mivotor.assist.example;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivotor.assist.sdk.core.Assist;
import com.mivotor.assist.sdk.core.AssistError;
import com.mivotor.assist.sdk.core.AssistListener;
import com.mivotor.assist.sdk.core.AssistSharedDocument;
import com.mivotor.assist.sdk.core.AssistSharedDocumentClosedEvent;
import com.mivotor.assist.sdk.core.AssistSharedDocumentListener;

import java.net.URL;
import java.net.URLConnection;

/**
 * The shortest host app: a form with a private field and a view only agents with the "account"
 * permission may see, and buttons that start support with the
 * app's default configuration, pause and resume cobrowse, share the document at a URL, and end it. The extras "host", "port" and "agent" are the app's
 * settings, kept in its preferences, where the SDK looks for them.
 */
public class ExampleActivity extends Activity {

    /**
     * Package-private so ExampleRun can call performClick on these buttons directly.
     */
    Button startButton;
    Button pauseButton;
    Button resumeButton;
    EditText documentUrl;
    Button shareButton;
    Button endButton;
    /**
     * Volatile because it is set from the support listener and read in ExampleRun's polling loop,
     * which need not run on the same thread; once true it is never reset.
     */
    volatile boolean supportEnded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so a read after this call sees the new values. A missing extra gives null for that key,
        // and "assist-secure" is always "false" here.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("assist-host", getIntent().getStringExtra("host"))
                .putString("assist-port", getIntent().getStringExtra("port"))
                .putString("assist-secure", "false")
                .putString("assist-agent", getIntent().getStringExtra("agent"))
                .apply();

        EditText name = new EditText(this);
        name.setHint("Name");
        CheckBox subscribe = new CheckBox(this);
        subscribe.setText("Subscribe");
        EditText card = new EditText(this);
        card.setHint("Card number (private)");
        // The tag marks the card field as a private view for the SDK; the other fields carry no
        // such tag.
        card.setTag(Assist.PRIVATE_VIEW_TAG, true);
        TextView balance = new TextView(this);
        balance.setText("Balance: 1,234.56 (agents with the \"account\" permission)");
        // Only the balance view gets a permission; its name, "account", is the one agents must
        // hold to see it.
        Assist.setPermissionForView("account", balance);

        startButton = new Button(this);
        startButton.setText("Start support");
        // Passes the Application rather than the activity, with only a listener, so support starts
        // with the app's default configuration.
        startButton.setOnClickListener(v -> Assist.startSupport(getApplication(), new AssistListener() {
            @Override
            public void onSupportEnded(boolean isLocalInitiator) {
                System.out.println("example: support ended");
                // This flag is the only way ExampleRun learns that support has ended and stops its
                // loop.
                supportEnded = true;
            }

            @Override
            public void onSupportError(AssistError errorType, String message) {
                System.out.println("example: support error " + errorType + " " + message);
            }
        }));
        pauseButton = new Button(this);
        pauseButton.setText("Pause cobrowse");
        pauseButton.setOnClickListener(v -> Assist.pauseCobrowse());
        resumeButton = new Button(this);
        resumeButton.setText("Resume cobrowse");
        resumeButton.setOnClickListener(v -> Assist.resumeCobrowse());
        documentUrl = new EditText(this);
        documentUrl.setHint("Document URL");
        shareButton = new Button(this);
        shareButton.setText("Share document");
        // The URL is read when the button is clicked, not when the listener is set, so text typed
        // afterwards is used.
        shareButton.setOnClickListener(v -> shareDocument(documentUrl.getText().toString()));
        endButton = new Button(this);
        endButton.setText("End support");
        endButton.setOnClickListener(v -> Assist.endSupport());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(name);
        layout.addView(subscribe);
        layout.addView(card);
        layout.addView(balance);
        layout.addView(startButton);
        layout.addView(pauseButton);
        layout.addView(resumeButton);
        layout.addView(documentUrl);
        layout.addView(shareButton);
        layout.addView(endButton);
        setContentView(layout);
    }

    /**
     * A malformed URL makes new URL throw before the share manager is reached.
     * guessContentTypeFromName works only from the name's extension and gives null when it does
     * not know it, so the content type may be null.
     */
    private void shareDocument(String url) {
        try {
            Assist.getDocumentShareManager().shareDocumentUrl(new URL(url),
                    URLConnection.guessContentTypeFromName(url), new AssistSharedDocumentListener() {
                        @Override
                        public void onOpened(AssistSharedDocument document) {
                            System.out.println("example: document opened");
                        }

                        @Override
                        public void onDocumentClosed(AssistSharedDocumentClosedEvent event) {
                            System.out.println("example: document closed");
                        }

                        @Override
                        public void onError(AssistSharedDocument document) {
                            System.out.println("example: document error");
                        }
                    });
        } catch (Exception e) {
            // Any exception, from the URL or from the share call, is only printed; the activity
            // stays as it was.
            System.out.println("example: cannot share " + url + ": " + e);
        }
    }
}
