/*
 * Renders raw PDF bytes for the agent. The bytes are Base64-encoded in a background task, and the
 * encoded string is then handed to the base class's window-opening path.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;
import android.os.AsyncTask;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;

/**
 * Take a raw PDF byte stream from the web browser and render it in the Agent Visualization
 *
 */
public class DataUriPdf extends AbstractPdfDocument implements DataUriDocument {

	public static final String[] CONTENT_TYPES = new String[] { "application/pdf" };

	public DataUriPdf(AssistOverlayManager manager, AssistSharedDocumentViewConstraints constraints) {
		super(manager, constraints);
	}

	@Override
	public void loadDocument(final byte[] documentData, final DisplayableSharedWindow window,
                             final Context context) {

		new AsyncTask<byte[], Void, String>() {

			@Override
			protected String doInBackground(byte[]... params) {
				return getAsBase64(params[0]);
			}

			@Override
			public void onPostExecute(String dataURI) {
				// This runs on the main thread. Once the window reports it is open, displayWindow
				// creates a fresh overlay, shows dataURI in it and notifies the listener of
				// success.
				openWindow(window, dataURI);
			}

		}.execute(documentData);


	}

}
