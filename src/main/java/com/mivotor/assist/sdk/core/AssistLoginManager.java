package com.mivotor.assist.sdk.core;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.mivotor.assist.sdk.config.AssistConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles creating URI for logging in to Assist, sending it to Assist server,
 * extracts the encoded session id from response and notifies listeners of login
 * process
 */
public final class AssistLoginManager {
	// ********************* Constants ****************************

	private static final String TAG = AssistLoginManager.class.getSimpleName();

	public static final String BUNDLE_KEY_FOR_SESSION_ID = "Assist.Login.SessionId";

	public static final String BUNDLE_KEY_FOR_ASSIST_USER_ID = "Assist.Login.UserId";

	public static final String DATA_KEY_ERROR = "Assist.Login.ErrorMsg";

	public static final int ERROR_CONNECTION_FAILED = -1;

	public static final int ERROR_LOGIN_FAILED = -2;

	private static final int LOGIN_SUCCESS = 0;

	// JSON property used for extracting xtreme assist session id
	// received from Assist server
	private static final String ASSIST_SESSION_TOKEN_PROPERTY = "token";

	// JSON property used for extracting xtreme assist address
	private static final String ASSIST_ADDRESS_PROPERTY = "address";

	// JSON property used for extracting xtreme assist bundle base url
	// received from Assist server
	private static final String ASSIST_BUNDLE_URL_PROPERTY = "bundle_base_url";

	//JSON property used for extracting the back end domain
	private static final String ASSIST_REGISTRATION_DOMAIN_PROPERTY = "registrationDomain";

	private static final String CONTENT_TYPE_HEADER_NAME = "Content-Type";

	private static final String CONTENT_TYPE_HEADER_VALUE = "application/json";

	private static final String USER_AGENT_HEADER_NAME = "User-Agent";

	/**
	 * The device name is appended straight after "Android" with no separator. For example, device
	 * "generic" and codename "REL" give "Androidgeneric/REL".
	 */
	private static final String USER_AGENT_HEADER_VALUE = "Android"
			+ Build.DEVICE + "/" + Build.VERSION.CODENAME;

    /** The buffer to hold inputStream read. */
	private static final int READ_BUF_SIZE = 256;
    /** Timeout to connection to an HTTP server. */
	private static final int CONNECTION_TIMEOUT = 10000;

	// ********************* Properties ****************************

	// Connection currently used to talk to the Assist server
	private HttpURLConnection httpConnection;

	/**
	 * This field and httpResponseBody are filled by one request, so each login uses its own
	 * manager instance.
	 */
	private int httpStatusCode;

	private String httpResponseBody;

	private final AssistConfig config;
	
	// ********************* Constructor ****************************
	/**
	 * Private constructor - create a new AssistLoginManager.
	 * 
	 * @param config
	 *            contains Xtreme Assist information, ids, etc.
	 */
	private AssistLoginManager(final AssistConfig config) {
		this.config = config;
	}
	
	// ********************* Public Method ****************************

	/**
	 * Log into the service.
	 * 
	 * @param config
	 *            Assist configuration holding the server addresses
	 * @param requestBody
	 *            request body sent to the Assist server
	 * @param listener
	 *            Callbacks for when login is successful or not
	 */
	public static void login(AssistConfig config, final String requestBody,
			final AssistLoginListener listener) {
		// call Xtreme Assist login URI
		String url = config.getAssistConsumerUrl();
		String assistServerAddress = config.getAssistServerAddr();

		Log.d(TAG, "Login URL: " + url);

		final AssistLoginManager loginManager = new AssistLoginManager(config);

		try {
			// Append params to URI

			url = appendTargetServerUriParam(url,
					assistServerAddress);
			
			// targetServer must be appended first because it adds the "?". The later parameters
			// start with "&", as in base?type=create&targetServer=X&username=Y&uui=Z.
			if(config.getCorrelationId() != null && !config.getCorrelationId().isEmpty()){
				url = appendCorrelationId(url, config.getCorrelationId());
			}

			url = appendUUI(config.getUUI(), url);

			Log.d(TAG, "Login URL with targetServer param: " + url);

			// send to assist server
			final int loginResult = loginManager.sendMessageToAssistServer(url, requestBody);

			// Parse response and get Xtreme Assist session id
			if (loginResult >= 0) {

				// Both a null body and an empty body fail here.
				if (TextUtils.isEmpty(loginManager.httpResponseBody)) {
					listener.onLoginFailure("Empty response body");
					return;
				}

				Log.d(TAG, "Login response received from server.");

				final JSONObject responseData = new JSONObject(
						loginManager.httpResponseBody);

				// Parse response and get Xtreme Assist session id
				final String encodedAssistSessionId = responseData
						.getString(ASSIST_SESSION_TOKEN_PROPERTY);

				final String encodedAddress = responseData
						.getString(ASSIST_ADDRESS_PROPERTY);

				if (encodedAssistSessionId != null) {
					Log.d(TAG, "Encoded Assist session id received.");

					if (encodedAddress != null) {
						Log.d(TAG, "Encoded Assist address: "
								+ encodedAddress);

						listener.onLoginSuccess(encodedAssistSessionId,
								encodedAddress);
					} else {
						Log.e(TAG,
								"No encoded Assist address in response.");

						listener.onLoginFailure("No encoded Assist address in response.");
					}
				} else {
					Log.e(TAG,
							"No encoded Assist session id in response.");

					listener.onLoginFailure("No encoded Assist session id in response.");
				}
			} else {
				listener.onLoginFailure("Failed to send message to Assist Server");
			}

		} catch (UnsupportedEncodingException e) {
			Log.e(TAG,
					"Failed to URL encode query params in Assist consumer login URI",
					e);

			listener.onLoginFailure("Failed to URL encode query params in Assist consumer login URI: "
					+ e.getMessage());

		} catch (final JSONException e) {
			Log.e(TAG, "Error parsing JSON string "
					+ loginManager.httpResponseBody, e);

			// Notify controller that login failed
			listener.onLoginFailure("Error parsing JSON string "
					+ loginManager.httpResponseBody + ": " + e.getMessage());
		}
		
	}
	
	/**
	 * The UUI is appended URL encoded.
	 */
	private static String appendUUI(final String uui, String url) throws UnsupportedEncodingException {
		if(uui != null){
			Log.d(TAG, "Appending UUI: " + uui);
			url += "&uui=" + URLEncoder.encode(uui, "UTF-8"); 
		}
		
		return url;
	}

	/**
	 * Sends a logout message.
	 *
	 * @param url
	 *            the logout address
	 * @param token
	 *            the session token sent in the X-Token header
	 */
	public static void logout(final String url, final String token) {
		Log.d(TAG, "Logging out using following URL: " + url);

		// Logout runs on its own thread so the caller is not blocked. The result is only logged,
		// and no callback is made.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					final URL connUrl = new URL(url);
					final HttpURLConnection conn = (HttpURLConnection) connUrl
							.openConnection();

					conn.setRequestMethod("DELETE");
					conn.setRequestProperty("X-Token", token);
					int responseCode = conn.getResponseCode();
					Log.d(TAG, "Delete response: " + responseCode);
					conn.disconnect();

				} catch (IOException e) {
					Log.e(TAG, "Sending logout message failed", e);
				}
			}
		}, "Logout Thread").start();

	}

	// ********************* Private Method ****************************

	/**
	 * Sends message to Assist server
	 *
	 * @param endpoint
	 *            server URL
	 * @param requestBody
	 *            the request body to send
	 * @return LOGIN_SUCCESS if successfully completed; otherwise it works out
	 *         what kind of error it was and returns status codes
	 *         ERROR_CONNECTION_FAILED or ERROR_LOGIN_FAILED
	 */
	private int sendMessageToAssistServer(final String endpoint,
			String requestBody) {
		Log.d(TAG, "Sending message to Assist server...");

		// Open connection
		httpConnection = getConnectionToAssistServer(endpoint, true);

		if (httpConnection == null) {
			Log.e(TAG, "Failed to create a connection to '" + endpoint
					+ "'");

			return ERROR_CONNECTION_FAILED;
		}

		// Send message and wait for response
		if (sendMessageAndWaitForResponse(requestBody)) {
			return LOGIN_SUCCESS;
		} else {
			return ERROR_LOGIN_FAILED;
		}
	}
	
	/**
	 * Gets connection to Assist server. The caller must
	 * manage this connection.
	 * 
	 * @param target
	 *            server URL string
	 * @param retryWithADifferentIP
	 *            whether to retry the other addresses of the host on failure
	 * @return HttpURLConnection for connecting to Xtreme Assist server
	 *         or NULL if couldn't connect for some reason
	 */
	private HttpURLConnection getConnectionToAssistServer(
			final String target,
			final boolean retryWithADifferentIP) {

		Log.d(TAG, "Creating connection to Assist server...");

		URL connUrl = null;
		
		try {
			connUrl = new URL(target);

			Log.d(TAG, "Using following URL: " + connUrl.toExternalForm());

			HttpURLConnection conn = buildUrlConnection(connUrl);

			// Enabling output makes the request a POST once getOutputStream is called in
			// sendRequest.
			conn.setDoOutput(true);

			conn.setRequestProperty(USER_AGENT_HEADER_NAME,
					USER_AGENT_HEADER_VALUE);

			conn.setRequestProperty(CONTENT_TYPE_HEADER_NAME,
					CONTENT_TYPE_HEADER_VALUE);
			
			// The timeout is in milliseconds and applies to each attempt. With three resolved
			// addresses, the first try plus three retries can wait up to 40 s.
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.connect();
			
			return conn;
			
		} catch (SocketTimeoutException stp) {
			// Only a timeout or a refused connection triggers trying other addresses. Every other
			// exception returns null directly.
			if (retryWithADifferentIP) {
				return tryAlternativeAddressForHostOnConnectionFailure(target,
						connUrl, stp);
			} else {

				Log.e(TAG,
						"Connection timed out, we waited for "
								+ CONNECTION_TIMEOUT
								+ " seconds. Is the device connected to the network correctly?",
						stp);

				return null;
			}
		} catch(ConnectException ce){
			if (retryWithADifferentIP) {
				return tryAlternativeAddressForHostOnConnectionFailure(target,
						connUrl, ce);
			} else {

				Log.e(TAG,
						"Server refused the connection.",
						ce);

				return null;
			}
		} catch (Exception e) {

			Log.e(TAG,
					"Unexpected exception when attempting to connect with Assist server.",
					e);

			return null;
		}
	}
        
        private HttpURLConnection buildUrlConnection(URL url) throws IOException, NoSuchAlgorithmException, KeyManagementException{
            HttpURLConnection conn;
            
            if (url.getProtocol().equals("http")) {
                conn = (HttpURLConnection) url.openConnection();
            } else {
                // Any protocol other than "http" goes through TLS using the trust manager from the
                // config.
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, new TrustManager[]{config.getTrustManager()}, null);
                conn = (HttpsURLConnection) url.openConnection();
                
                if(config.getHostnameVerifier() != null){
                    ((HttpsURLConnection) conn).setHostnameVerifier(config.getHostnameVerifier());
                }
                
                // Set on this connection only, so the process-wide defaults stay as they are. The
                // default hostname verifier is kept when the config supplies none.
                ((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
            }
            
            return conn;
        }

	private HttpURLConnection tryAlternativeAddressForHostOnConnectionFailure(
			final String urlAsString, final URL url, final IOException originalException) {

		String host = url.getHost();

		try {
			InetAddress[] listResult = InetAddress.getAllByName(host);
			// Alternatives are tried only when the host resolves to more than one address. A
			// single address falls through to the error log and null.
			if (listResult.length > 1) {
			{
				for (InetAddress address : listResult){
				
					// replaceFirst treats the host as a regular expression, so each "." in the
					// host matches any character.
					String urlAsStringWithIP = urlAsString.replaceFirst(host,
						address.getHostAddress());
				
					// The first address that connects is used. The list can include the address
					// that already failed.
					final HttpURLConnection conn = getConnectionToAssistServer(urlAsStringWithIP, false);
						
					if (conn == null) {
						continue;
					} else {
						return conn;
					}	
				}
			}
		}
			
		Log.e(TAG,
				"Could not connect to Assist "
						+ "using any address using InetAddress.getAllByName(): "
						+ originalException.getMessage(),
				originalException);
	
		} catch (UnknownHostException e) {
			Log.e(TAG, "Could not resolve address: " + urlAsString, e);
		}

		return null;
	}

	/**
	 * Sends message over socket and waits for response.
	 * 
	 * @param requestBody
	 *            the request body to send
	 * @return true if the request succeeded with status 200, false otherwise.
	 */
	private boolean sendMessageAndWaitForResponse(final String requestBody) {

		// Make request
		if (!sendRequest(requestBody)) {
			Log.e(TAG, "Failed to send request to Assist server. "
					+ "Closing connection.");
			// On the success path, getResponse disconnects in its finally block instead.
			httpConnection.disconnect();
			return false;
		}

		// Get response
		if (!getResponse()) {
			Log.e(TAG, "Failed to get response from Assist server.");
			return false;
		}

		// Was the status code okay?
		if (httpStatusCode != 200) {
			Log.e(TAG, "Unexpected HTTP response code from Assist server: "
					+ httpStatusCode);
			return false;
		}

		return true;
	}

	/**
	 * Sends http request to server.
	 * 
	 * @param requestBody
	 * @return true if successfully sent request, false otherwise.
	 */
	private boolean sendRequest(final String requestBody) {
		Log.d(TAG, "Sending HTTP request to server with following content: " +
                                                    requestBody);

		try {

			final OutputStream out = httpConnection.getOutputStream();
			// On Android the default charset used by getBytes is UTF-8.
			out.write(requestBody.getBytes());

			out.flush();

			return true;

		} catch (IOException e) {
			Log.e(TAG, "Failed to send HTTP request to Assist server.", e);
			return false;
		}
	}

	private boolean getResponse() {
		try {

			// For a status of 400 or above, getInputStream throws. getResponse then returns false
			// and the response body stays unset.
			httpStatusCode = httpConnection.getResponseCode();

			Log.d(TAG, "Got response from Assist server. Status Code: "
					+ httpStatusCode + " Response: "
					+ httpConnection.getResponseMessage());

			final InputStream in = httpConnection.getInputStream();

			// Get response as String
			httpResponseBody = getResponsePayloadAsString(in);

		} catch (IOException e) {
			Log.e(TAG, "Failed unexpectedly getting response from Assist server.", e);
			return false;

		} finally {

			// Close whatever is still open
			httpConnection.disconnect();

		}

		return true;
	}

	/**
	 * Read response payload into String.
	 * 
	 * @param in
	 *            input stream with payload
	 * @return String representing payload
	 * @throws IOException
	 */
	private static String getResponsePayloadAsString(InputStream in)
			throws IOException {
		try {
			// Read response
			byte[] data = new byte[READ_BUF_SIZE];
			int len = 0;
			ByteArrayOutputStream raw = new ByteArrayOutputStream();

			// Chunks are read until end of stream and decoded together, so a character split
			// between two reads stays whole. The stream is closed in finally even if a read throws.
			while (-1 != (len = in.read(data))) {
				raw.write(data, 0, len);
			}

			return raw.toString();

		} finally {
			in.close();
		}
	}

	// ********************* Static Method ****************************

	/**
	 * Appends targetServer URI param (base64 encoded) with supplied value.
	 * 
	 * @param target
	 *            in base url
	 * @param targetServerAddr
	 *            to effect
	 * @return url with new target server amended appended
	 * @throws UnsupportedEncodingException
	 */
	private static String appendTargetServerUriParam(
			final String target, final String targetServerAddr)
			throws UnsupportedEncodingException {

		// Base64.DEFAULT ends the output with a newline, which URL encoding turns into %0A. For
		// example, "abc" becomes "YWJj\n" and then "YWJj%0A".
		final String paramNamePart = "?type=create&targetServer=";

		// base64 encode targetServerAddr string
		final String base64Url = Base64.encodeToString(
				targetServerAddr.getBytes(),
				Base64.DEFAULT);

		// url encode query params
		final String urlEncodedQueryParams = URLEncoder.encode(base64Url,
                "UTF-8");

		// Create whole target url string
		return target + paramNamePart + urlEncodedQueryParams;
	}

	private static String appendCorrelationId(final String target,
			final String correlationId) throws UnsupportedEncodingException {

		// The correlation id is sent URL encoded as the "username" parameter.
		final String paramNamePart = "&username=";

		// Create whole target url string
		return target + paramNamePart + URLEncoder.encode(correlationId, "UTF-8");
	
	}
}
