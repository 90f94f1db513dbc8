/*
 * Fetches a PDF over a given HttpURLConnection on a background AsyncTask, buffers the whole body
 * and base64-encodes it. The result returns to the main thread, where openWindow shows it or
 * handleError reports the failure. The task connects, reads and disconnects the connection itself,
 * so callers set any request properties before passing it in. loadDocument must be called on the
 * main thread, as AsyncTask.execute requires.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * PDF document whose bytes are fetched from an HTTP connection on a background task, then shown
 * as base64 in the PDF overlay.
 */
public class UrlPdf extends AbstractPdfDocument implements UrlDocument {

	public static final String[] EXTENSIONS = new String[] { ".pdf" };

	private static final String TAG = UrlPdf.class.getSimpleName();

	public UrlPdf(AssistOverlayManager manager, AssistSharedDocumentViewConstraints constraints) {
		super(manager, constraints);
	}

	@Override
	public void loadDocument(final HttpURLConnection connection, final DisplayableSharedWindow window,
							 final Context context) {

		// A failed fetch gives null and takes the error path on the main thread.
		new AsyncTask<HttpURLConnection, Void, String>() {

			@Override
			protected String doInBackground(HttpURLConnection... params) {
				try {
					// Any failure from here on, including an error status that makes
					// getInputStream throw, lands in the catch and gives null.
					params[0].connect();
					InputStream stream = params[0].getInputStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					// Read in 1024-byte chunks; read returns -1 at the end of the stream, and a
					// short count is written as it is.
					byte[] buffer = new byte[1024];
					int len;
					while ((len = stream.read(buffer)) != -1) {
						bytes.write(buffer, 0, len);
					}
					// The whole body sits in memory before encoding, so the file size is bounded
					// by the heap.
					return getAsBase64(bytes.toByteArray());
				} catch (Exception e) {
					Log.e(TAG, "Could not load PDF from URL " + params[0].getURL(), e);
					return null;
				} finally {
					// Closes the stream and lets the connection go, whether or not the read worked.
					params[0].disconnect();
				}
			}

			@Override
			public void onPostExecute(String dataURI) {
				if (dataURI != null) {
					openWindow(window, dataURI);
				} else {
					handleError(window, context);
				}
			}

		}.execute(connection);
	}

}
