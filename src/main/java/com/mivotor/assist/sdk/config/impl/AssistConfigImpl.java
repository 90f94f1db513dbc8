/*
 * Holds the values chosen by AssistConfigBuilder and serves them through AssistConfig, deriving
 * the server address and consumer URL from host, port and TLS flag on each call. Only the session
 * token, correlation id, agent cobrowse listener and connection profile can change after
 * construction, through their setters; the other fields are set once in the package-private
 * constructor.
 */
package com.mivotor.assist.sdk.config.impl;

import android.util.Log;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.transport.ConnectionStatusListener;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

/**
 * Implementation of {@link AssistConfig} that is instantiated via
 * {@link AssistConfigBuilder}
 */
public class AssistConfigImpl implements AssistConfig {
    private static final String TAG = AssistConfigImpl.class.getSimpleName();
    /**
     * Appended to the server address by getAssistConsumerUrl.
     */
    private static final String ASSIST_CONSUMER_URL_PATH = "/assistserver/consumer"; 

    private String serverHost;
    private int serverPort;
    private boolean connectSecurely;
    private String sessionToken;
    private String agentName;
    private TrustManager trustManager;
    private String correlationId;
    private AssistMediaMode mediaMode;
    private HostnameVerifier hostnameVerifier;
    private AssistSharedDocumentAuth auth;
    private AssistSharedDocumentReceivedListener sharedDocumentReceivedListener;
    private AssistAnnotationListener annotationListener;
    private AssistSharedDocumentViewConstraints constraints;
    private AssistErrorListener errorHandler;
    private AssistCobrowseListener cobrowseListener;
    private AssistCobrowseAuthListener cobrowseAuthListener;
    private String uui;
    private AssistAgentCobrowseListener agentCobrowseListener;
    private ConnectionStatusListener connectionStatusListener;
    private ConnectionProfile connectionProfile;

    // Should not be instantiated directly, use AssistConfigBuilder
    AssistConfigImpl(String serverHost,
                     int serverPort,
                     boolean connectSecurely,
                     String sessionToken,
                     String agentName,
                     TrustManager trustManager,
                     String correlationId,
                     AssistMediaMode mediaMode,
                     HostnameVerifier hostnameVerifier,
                     AssistSharedDocumentAuth auth,
                     AssistSharedDocumentReceivedListener sharedDocumentReceivedListener,
                     AssistAnnotationListener annotationListener,
                     AssistSharedDocumentViewConstraints constraints,
                     AssistErrorListener errorHandler,
                     AssistCobrowseListener cobrowseListener,
                     AssistCobrowseAuthListener cobrowseAuthListener,
                     String uui,
                     AssistAgentCobrowseListener agentCobrowseListener,
                     ConnectionStatusListener connectionStatusListener,
                     ConnectionProfile connectionProfile) {
        // The constructor is package-private, so only code in this package, such as the builder,
        // can create instances; references are stored as given, with no checks.
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.connectSecurely = connectSecurely;
        this.sessionToken = sessionToken;
        this.agentName = agentName;
        this.trustManager = trustManager;
        this.correlationId = correlationId;
        this.mediaMode = mediaMode;
        this.hostnameVerifier = hostnameVerifier;
        this.auth = auth;
        this.sharedDocumentReceivedListener = sharedDocumentReceivedListener;               
        this.annotationListener = annotationListener;
        this.constraints = constraints;
        this.errorHandler = errorHandler;
        this.cobrowseListener = cobrowseListener;
        this.cobrowseAuthListener = cobrowseAuthListener;
        this.uui = uui;
        this.agentCobrowseListener = agentCobrowseListener;
        this.connectionStatusListener = connectionStatusListener;
        this.connectionProfile = connectionProfile;
    }

    @Override
    public String getServerHost() {
        return serverHost;
    }
    
    @Override
    public int getServerPort() {
        return serverPort;
    }
    
    @Override
    public boolean isConnectSecurely() {
        return connectSecurely;
    }
    
    @Override
    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * Replaces the token after build; the getter reads the field directly, so the next
     * getSessionToken call sees the new value.
     */
    public void setSessionToken(String token) {
        this.sessionToken = token;
    }
    
    @Override
    public String getAgentName() {
        return agentName;
    }

    @Override
    public TrustManager getTrustManager() {
        return trustManager;
    }
    
    @Override
    public String getCorrelationId() {
        return correlationId;
    }
    
    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }
    
    @Override
    public AssistMediaMode getMediaMode() {
        return mediaMode;
    }

    @Override
    public String getAssistConsumerUrl() {
        // Example: TLS off and port 8080 give an address starting with http and ending with :8080,
        // and this appends the consumer path; the result is logged on every call.
        String consumerUrl = getAssistServerAddr()
                + ASSIST_CONSUMER_URL_PATH;
        Log.i(TAG, "Returning Assist Consumer URL: " + consumerUrl);
        return consumerUrl;
    }

    @Override
    public String getAssistServerAddr() {
        // String.format renders a null host as the text null, so an address is produced even when
        // no host was resolved; the int port prints as plain decimal.
        String protocol = connectSecurely ? "https" : "http";
        return String.format("%s://%s:%s", protocol, getServerHost(), getServerPort());
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }
    
    @Override
    public AssistSharedDocumentAuth getSharedDocumentAuthHandler() {
        return auth;
    }
    
    @Override
    public AssistAnnotationListener getAnnotationListener() {
        return annotationListener;
    }
    
    @Override
    public AssistSharedDocumentReceivedListener getSharedDocumentReceivedListener() {
        return sharedDocumentReceivedListener;
    }
    
    @Override
    public AssistSharedDocumentViewConstraints getSharedDocumentViewConstraints() {
    	// Never returns null: with nothing configured a new all-zero
    	// AssistSharedDocumentViewConstraints is created on each call, so callers may get a
    	// different instance each time.
    	if(constraints == null) {
			return new AssistSharedDocumentViewConstraints(0, 0, 0, 0);
		} else {
			return constraints;
		}
    	 
    }

    @Override
    public AssistErrorListener getErrorListener() {
        return errorHandler;
    }

    @Override
    public AssistCobrowseListener getCobrowseListener() {
        return cobrowseListener;
    }

    @Override
    public AssistCobrowseAuthListener getCobrowseAuthListener() {
        return cobrowseAuthListener;
    }

    @Override
    public String getUUI() {
        return uui;
    }

    @Override
    public AssistAgentCobrowseListener getAgentCobrowseListener() {
        return agentCobrowseListener;
    }

    @Override
    public ConnectionStatusListener getConnectionStatusListener() {
        return connectionStatusListener;
    }

    /**
     * Named differently from the builder's setter; replaces the listener after build.
     */
    public void setAssistAgentCobrowseListener(AssistAgentCobrowseListener listener) {
        agentCobrowseListener = listener;
    }

    @Override
    public ConnectionProfile getConnectionProfile() {
        return connectionProfile;
    }

    /**
     * Accepts null, after which getConnectionProfile returns null; the builder's default profile
     * is not reapplied here.
     */
    public void setConnectionProfile(ConnectionProfile connectionProfile) {
        this.connectionProfile = connectionProfile;
    }
}
