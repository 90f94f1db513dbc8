/*
 * Loads an image document from an HTTP connection and shows it in a shared window overlay. Each
 * loadDocument call creates a new ImageOverlayURL task, starts it on the connection, and passes
 * the running task with the window to the base class's openTopicAndDisplay. The task reads the
 * whole response body into a byte array in the background. handleError runs the same path with no
 * connection, so getImageBytes yields null.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.impl.DocumentType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class UrlImage extends AbstractImageDocument implements UrlDocument {
	
	/**
	 * File suffixes in lower case, each with its leading dot.
	 */
	public static final String[] EXTENSIONS = new String[] {".png", ".jpg", ".jpeg", ".gif"};
	
	private final AssistOverlayManager manager;
	
	private static final String TAG = UrlImage.class.getSimpleName();
	
	public UrlImage(AssistOverlayManager manager, final AssistSharedDocumentViewConstraints constraints) {
		super(constraints);
		this.manager = manager;
	}

	public void loadDocument(HttpURLConnection connection, DisplayableSharedWindow window, Context context) {
		Log.i(TAG, "IMG loadDocument started");
		ImageOverlayURL imageOverlay = new ImageOverlayURL(window, manager, context);
		initiateOverlay(imageOverlay, connection, window);
	}
	
	/**
	 * The task is executed before openTopicAndDisplay is called, so the download is already under
	 * way when the base class receives it.
	 */
	private void initiateOverlay(ImageOverlayURL imageOverlay, HttpURLConnection connection, DisplayableSharedWindow window) {
		AsyncTask<?, Void, SharedImageData> task = imageOverlay.execute(connection);
        super.openTopicAndDisplay(task, imageOverlay, window);
	}
	
	public void handleError(DisplayableSharedWindow window, Context context) {
		// The base class error handling runs first. Then a new overlay task is started with a null
		// connection, which getImageBytes answers with null.
		super.handleError();
		ImageOverlayURL imageOverlay = new ImageOverlayURL(window, manager, context);
		initiateOverlay(imageOverlay, null, window);
	}
	
	private class ImageOverlayURL extends ImageOverlay<HttpURLConnection> {

        private ImageOverlayURL(final DisplayableSharedWindow window, final AssistOverlayManager manager,
                final Context activity) {
            super(window, manager, activity);
        }
        
        @Override
        protected byte[] getImageBytes(HttpURLConnection... params) {
            // A null connection, as on the handleError path, skips the read and returns null. Any
            // exception while connecting or reading is logged and also gives null.
            if(params[0] != null) {
                try {
                    HttpURLConnection connection = params[0];
					Log.e(TAG, "URL is " + params[0].getURL().toString());
                    connection.connect();
                    InputStream stream = connection.getInputStream();
                    return readBytes(stream);
                } catch (Exception e) {
                    Log.e(TAG, "Could not load bitmap from URL " + params[0].getURL().toString(), e);
                    return null;
                } finally {
                    // Closes the stream and lets the connection go, whether or not the read worked.
                    params[0].disconnect();
                }
            }
            return null;
        }
        
        /**
         * Copies the stream into memory in 1024-byte chunks until read returns -1. A 2500-byte
         * body may arrive as 1024, 1024 and 452 bytes, though read can return fewer per call. An
         * empty stream gives a zero-length array.
         */
        public byte[] readBytes(InputStream inputStream) throws IOException {
        	  ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        	  int bufferSize = 1024;
        	  byte[] buffer = new byte[bufferSize];

        	  int len = 0;
        	  while ((len = inputStream.read(buffer)) != -1) {
        	    byteBuffer.write(buffer, 0, len);
        	  }
        	  return byteBuffer.toByteArray();
        }
    }

	public DocumentType getDocumentType() {
		return DocumentType.IMAGE;
	}
}
