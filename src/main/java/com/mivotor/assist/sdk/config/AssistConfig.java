package com.mivotor.assist.sdk.config;

import com.mivotor.assist.sdk.config.impl.AssistAgentCobrowseListener;
import com.mivotor.assist.sdk.config.impl.AssistAnnotationListener;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseAuthListener;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseListener;
import com.mivotor.assist.sdk.config.impl.AssistErrorListener;
import com.mivotor.assist.sdk.config.impl.AssistMediaMode;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentAuth;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentReceivedListener;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.config.impl.ConnectionProfile;
import com.mivotor.assist.sdk.transport.ConnectionStatusListener;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

/**
 * Assist configuration used to configure resources required for Assist components.
 */
public interface AssistConfig {

    /**
     * Return the Host name of the server
     */
    String getServerHost();
    
    /**
     * Return the port that the Assist server is accessible on.
     */
    int getServerPort();
    
    /**
     * Return connection-related TLS settings
     */
    boolean isConnectSecurely();
    
    /**
     * Return the token to use with Assist server
     */
    String getSessionToken();
    
    /**
     * Name of the agent
     */
    String getAgentName();
    
    /**
     * Return the trust manager to ignore security errors (if required)
     */
    TrustManager getTrustManager();
    
    /**
     * Return host name verifer to ignore host name verification (if required)
     */
    HostnameVerifier getHostnameVerifier();
    
    /**
     * Return the correlation id for the customer and agent when this is
     * specified.
     */
    String getCorrelationId();
    
    /**
     * Return the Assist Consumer URL, used to communicate with Assist server
     */
    String getAssistConsumerUrl();

    /**
     * Returns the Assist Server address. i.e. protocol, host and port
     */
    String getAssistServerAddr();

    /**
     * Returns the {@link AssistMediaMode}
     */
    AssistMediaMode getMediaMode();

    /**
     * Returns the {@link AssistSharedDocumentAuth}
     */
    AssistSharedDocumentAuth getSharedDocumentAuthHandler();
    
    /**
     * Returns the {@link AssistSharedDocumentReceivedListener}
     */
    AssistSharedDocumentReceivedListener getSharedDocumentReceivedListener();
    
    /**
     * Returns the {@link AssistAnnotationListener}
     */
    AssistAnnotationListener getAnnotationListener();

    /**
     * Returns the {@link AssistSharedDocumentViewConstraints}
     */
    AssistSharedDocumentViewConstraints getSharedDocumentViewConstraints();

    /**
     * Returns the {@link AssistErrorListener}
     */
    AssistErrorListener getErrorListener();

    /**
     * Returns the {@link AssistCobrowseListener}.
     *
     * @return The cobrowse listener.
     */
    AssistCobrowseListener getCobrowseListener();

    /**
     * Returns the {@link AssistCobrowseAuthListener}.
     *
     * @return The cobrowse auth listener.
     */
    AssistCobrowseAuthListener getCobrowseAuthListener();

    /**
     * Returns the UUI (User to User Information) for the call. This will be passed to the agent.
     *
     * @return The UUI string.
     */
    String getUUI();
    
    /**
     * Returns the listener which will be notified if other agents join and leave the session and
     * cobrowse session.  May be null.
     * 
     * @return listener or null if there isn't one
     */
    AssistAgentCobrowseListener getAgentCobrowseListener();
    
    /**
     * AssistConfigBuilder supplies a LoggingConnectionStatusListener when none is set, so configs
     * built there never return null here.
     */
    ConnectionStatusListener getConnectionStatusListener();
    
    /**
     * AssistConfigBuilder supplies a default profile when none is set. It has an initial
     * connection timeout of 30.0 and six retry intervals that double from 1.0 to 32.0 (1, 2, 4, 8,
     * 16, 32). Its reconnect timeout is 5.0. A builder-made config therefore never returns null
     * here unless AssistConfigImpl.setConnectionProfile(null) is called.
     */
    ConnectionProfile getConnectionProfile();
}
