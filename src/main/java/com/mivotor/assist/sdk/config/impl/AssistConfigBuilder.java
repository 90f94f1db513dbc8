/*
 * Collects Assist connection and listener settings through chained setters and passes them to a
 * new AssistConfigImpl in build(). build() reads each value through a private getter; host, port,
 * TLS flag and agent name left unset are looked up in the default shared preferences and then the
 * manifest meta-data, but only when setLookInPreferencesAndMetaData(true) was called, otherwise
 * fixed defaults apply. The getters also fill in a default cobrowse listener, a logging connection
 * status listener and a default connection profile. Resolved values are written back into the
 * fields, so a second build() reuses them. The second constructor copies every value from an
 * existing config before later setters override them.
 */
package com.mivotor.assist.sdk.config.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCobrowseListenerDefaultImpl;
import com.mivotor.assist.sdk.transport.ConnectionStatusListener;
import com.mivotor.assist.sdk.transport.LoggingConnectionStatusListener;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

/**
 * Builder used to construct {@link AssistConfig} instances.
 *
 * You must either specify values for all config settings, or enable
 * {@link #setLookInPreferencesAndMetaData(boolean)} so that values for
 * {@link #ASSIST_SERVER_HOST_KEY} and {@link #ASSIST_AGENT_KEY} can be
 * retrieved from the preferences or the meta data defined in your
 * application's manifest
 */
public class AssistConfigBuilder {
    private static final String TAG = AssistConfigBuilder.class.getSimpleName();
    /**
     * Each key is looked up first in the default shared preferences, then in the manifest
     * meta-data; the defaults below are text so they go through the same parsing as looked-up
     * values.
     */
    private static final String ASSIST_SERVER_HOST_KEY = "assist-host";
    private static final String ASSIST_SERVER_PORT_KEY = "assist-port";
    private static final String ASSIST_SERVER_SECURE_KEY = "assist-secure";
    private static final String DEFAULT_ASSIST_SERVER_PORT = "8080";
    private static final String DEFAULT_ASSIST_SERVER_SECURITY = "false";
    private static final String ASSIST_AGENT_KEY = "assist-agent";
    
    private Context context;
    private String serverHost;
    /**
     * Boxed so that null can mean not set; getServerPort then resolves it from app config or the
     * default 8080.
     */
    private Integer serverPort;
    /**
     * Boxed for the same reason as serverPort; null resolves from app config or to false.
     */
    private Boolean connectSecurely;
    private String sessionToken;
    private String agentName;
    private TrustManager trustManager;
    private String correlationId;
    private HostnameVerifier hostnameVerifier;
    /**
     * Two-way voice and video unless setMediaMode is called.
     */
    private AssistMediaMode mediaMode = AssistMediaMode.TWO_WAY_VOICE_AND_VIDEO;
    private AssistSharedDocumentAuth sharedDocumentAuth;
    private AssistSharedDocumentReceivedListener sharedDocumentReceivedListener;
    private AssistAnnotationListener assistAnnotationListener;
    private AssistSharedDocumentViewConstraints constraints;
    private AssistErrorListener errorHandler;
    private AssistCobrowseListener cobrowseListener;
    private AssistCobrowseAuthListener cobrowseAuthListener;
    private String uui;
    private AssistAgentCobrowseListener agentCobrowseListener;

    /*
     * Controls whether or not the preferences/meta data are checked for values not set during
     * configuration. Off unless {@code setLookInPreferencesAndMetaData} is called.
     */
    private boolean lookInPreferencesAndMetaData = false;
    /**
     * Null until set or until getConnectionStatusListener installs a
     * LoggingConnectionStatusListener.
     */
    private ConnectionStatusListener connectionStatusListener;
    /**
     * Null until set or until getConnectionProfile builds the default profile.
     */
    private ConnectionProfile connectionProfile;
    
    /**
     * The context is used only by the fallbacks: preferences, package meta-data and the default
     * cobrowse listener.
     */
    public AssistConfigBuilder(Context context) {
        this.context = context;
    }
    
    /**
     * Copies all values from baseConfig through the public setters, so later setter calls override
     * them. Port and TLS come from primitives and are therefore never null afterwards, so those
     * two are never looked up in preferences or meta-data; host and agent name still are if the
     * base config returned null.
     */
    public AssistConfigBuilder(Context context, AssistConfig baseConfig) {
        this(context);
        setValuesFromBaseConfig(baseConfig);
    }

    /**
     * Configure server host name
     */
    public AssistConfigBuilder setServerHost(String serverHost) {
        this.serverHost = serverHost;
        return this;
    }
    
    public AssistConfigBuilder setSharedDocumentAuthHandler(
            AssistSharedDocumentAuth assistSharedDocumentAuth) {
        this.sharedDocumentAuth = assistSharedDocumentAuth;
        return this;
    }

    /**
     * Configure server port
     */
    public AssistConfigBuilder setServerPort(int serverPort) {
        this.serverPort = serverPort;
        return this;
    }
    
    /**
     * Configure server connections to use SSL/TLS
     */
    public AssistConfigBuilder setConnectSecurely(boolean connectSecurely) {
        this.connectSecurely = connectSecurely;
        return this;
    }
    
    /**
     * Configure session token
     */
    public AssistConfigBuilder setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
        return this;
    }

    /**
     * Configure the {@link AssistErrorListener}
     */
    public AssistConfigBuilder setErrorListener(AssistErrorListener errorHandler) {
        this.errorHandler = errorHandler;
        return this;
    }
    
    /**
     * Configure connecting agent
     */
    public AssistConfigBuilder setAgentName(String agentName) {
        this.agentName = agentName;
        return this;
    }
    
    /**
     * Configure trust manager
     */
    public AssistConfigBuilder setTrustManager(TrustManager trustManager) {
        this.trustManager = trustManager;
        return this;
    }

    /**
     * Configure HostnameVerifier
     */
    public AssistConfigBuilder setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
        return this;
    }
    
    /**
     * Set the correlation id for the customer and agent.
     */
    public AssistConfigBuilder setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
        return this;
    }
    
    /**
     * Sets the media mode desired for support calls.
     */
    public AssistConfigBuilder setMediaMode(AssistMediaMode mediaMode) {
        this.mediaMode = mediaMode;
        return this;
    }

    /**
     * Set the {@link AssistAnnotationListener} that will receive annotation updates during support
     * calls.
     */
    public AssistConfigBuilder setAnnotationListener(AssistAnnotationListener assistAnnotationListener) {
        this.assistAnnotationListener = assistAnnotationListener;
        return this;
    }

    /**
     * Set the {@link AssistSharedDocumentReceivedListener} that will fire on shared document
     * received events.
     */
    public AssistConfigBuilder setSharedDocumentReceivedListener(
            AssistSharedDocumentReceivedListener sharedDocumentReceivedListener) {
        this.sharedDocumentReceivedListener = sharedDocumentReceivedListener;
        return this;
    }
    
    public AssistConfigBuilder setSharedDocumentViewConstraints(AssistSharedDocumentViewConstraints assistSharedDocumentViewConstraints) {
    	this.constraints = assistSharedDocumentViewConstraints;
    	return this;
    }


    /**
     * Set the {@link AssistCobrowseListener} that will fire on cobrowse start and end events.
     */
    public AssistConfigBuilder setCobrowseListener(AssistCobrowseListener cobrowseListener) {
        this.cobrowseListener = cobrowseListener;
        Log.i(TAG, "cobrowse listener is: " + cobrowseListener);
        return this;
    }

    public AssistConfigBuilder setCobrowseAuthListener(AssistCobrowseAuthListener cobrowseAuthListener) {
        this.cobrowseAuthListener = cobrowseAuthListener;
        return this;
    }

    /**
     * Build and return {@link AssistConfig} instance
     */
    public AssistConfig build() {
        // The argument order must match the AssistConfigImpl constructor exactly; several
        // neighbours share a type, such as the session token, agent name, correlation id and UUI
        // strings, so a swap still compiles.
        return new AssistConfigImpl(
                getServerHost(),
                getServerPort(),
                isConnectSecurely(),
                getSessionToken(),
                getAgentName(),
                getTrustManager(),
                getCorrelationId(),
                getMediaMode(),
                getHostnameVerifier(),
                getAssistSharedDocumentAuthorization(),
                getAssistSharedDocumentReceivedListener(),
                getAssistAnnotationListener(),
                getAssistSharedDocumentViewConstraints(),
                getErrorListener(),
                getCobrowseListener(),
                getCobrowseAuthListener(),
                getUUI(),
                getAgentCobrowseListener(),
                getConnectionStatusListener(),
                getConnectionProfile());
    }

    /**
     * Set this before build(): with it off, build() caches port 8080 and TLS false, so turning it
     * on later only affects host and agent name, which stay null and are looked up again on the
     * next build().
     */
    public void setLookInPreferencesAndMetaData(boolean state) {
        this.lookInPreferencesAndMetaData = state;
    }

    private AssistCobrowseAuthListener getCobrowseAuthListener() {
        return cobrowseAuthListener;
    }

    private AssistErrorListener getErrorListener() {
        return errorHandler;
    }

    /**
     * Public unlike most getters here; returns the raw field, null when unset, whereas
     * AssistConfigImpl replaces null with zero constraints.
     */
    public AssistSharedDocumentViewConstraints getAssistSharedDocumentViewConstraints() {
    	return constraints;
    }

    private AssistSharedDocumentReceivedListener getAssistSharedDocumentReceivedListener() {
        return sharedDocumentReceivedListener;
    }

    private AssistSharedDocumentAuth getAssistSharedDocumentAuthorization() {
        return sharedDocumentAuth;
    }

    private HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    private String getServerHost() {
        // With lookups off the default is null, so the host stays null and is resolved again on
        // the next build().
        if (serverHost == null) {
            serverHost = getValueFromAppConfig(ASSIST_SERVER_HOST_KEY, null, context);
        }
        return serverHost;
    }

    private int getServerPort() {
        if (serverPort == null) {
            // Example: nothing set and lookups off gives the text "8080", parsed to 8080 and
            // cached. Text found in preferences or meta-data must parse as an int or
            // Integer.valueOf throws NumberFormatException.
            serverPort = Integer.valueOf(getValueFromAppConfig(
                    ASSIST_SERVER_PORT_KEY, DEFAULT_ASSIST_SERVER_PORT, context));
        }
        return serverPort;
    }
    
    private boolean isConnectSecurely() {
        if (connectSecurely == null) {
            // Boolean.valueOf gives true only for the text "true", ignoring case; any other text,
            // including null, gives false.
            connectSecurely = Boolean.valueOf(getValueFromAppConfig(
                    ASSIST_SERVER_SECURE_KEY, DEFAULT_ASSIST_SERVER_SECURITY, context));
        }
        return connectSecurely;
    }

    private String getSessionToken() {
        return sessionToken;
    }

    private String getAgentName() {
        // Resolved like the host: null from every source leaves it null and it is tried again on a
        // later build().
        if (agentName == null) {
            agentName = getValueFromAppConfig(ASSIST_AGENT_KEY, null, context);
        }
        return agentName;
    }

    private TrustManager getTrustManager() {
        return trustManager;
    }

    private String getCorrelationId() {
        return correlationId;
    }

    private AssistMediaMode getMediaMode() {
        return mediaMode;
    }
    
    /**
     * Public like the constraints getter; returns null when no annotation listener was set.
     */
    public AssistAnnotationListener getAssistAnnotationListener() {
        return assistAnnotationListener;
    }
    
    private AssistCobrowseListener getCobrowseListener() {
        // A missing listener is replaced by a default built from the context and kept, so build()
        // always passes a non-null cobrowse listener.
        if (cobrowseListener == null) {
            cobrowseListener = new AssistCobrowseListenerDefaultImpl(context);
        }
        return cobrowseListener;
    }

    private String getValueFromAppConfig(String key, String defaultValue, Context context) {
        // With lookups off the caller's default is returned without touching preferences or the
        // package manager.
        if (!lookInPreferencesAndMetaData) {
            return defaultValue;
        }

        SharedPreferences sharedPrefs =
            PreferenceManager.getDefaultSharedPreferences(context);
        // Preferences win; only a missing key falls through to the manifest meta-data, and the
        // default applies when that also lacks it.
        String value = sharedPrefs.getString(key, null);

        return value != null ? value : getFromMetadata(key, defaultValue, context);
    }

    private String getFromMetadata(String key, String defaultValue, Context context) {
        try {
            // GET_META_DATA is needed for ApplicationInfo.metaData to be filled in.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;

            if (null == aBundle) {
                // An application with no meta-data at all yields the default.
                return defaultValue;
            }

            // The manifest parses numeric and boolean meta-data values as such, for example
            // android:value="9000", so the value is read as any object and given as text.
            Object value = aBundle.get(key);
            return value != null ? value.toString() : defaultValue;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to access meta data");
            // When the package cannot be found the result is null rather than defaultValue.
            return null;
        }
    }

    private AssistAgentCobrowseListener getAgentCobrowseListener() {
        return agentCobrowseListener;
    }

    /**
     * Returns void like setUUI, so unlike most setters it cannot be chained.
     */
    public void setAgentCobrowseListener(AssistAgentCobrowseListener agentCobrowseListener) {
        this.agentCobrowseListener = agentCobrowseListener;
    }

    /**
     * Reads each getter on baseConfig once. If baseConfig is an AssistConfigImpl, its constraints
     * getter never returns null, so a copied builder carries zero constraints rather than none.
     */
    private void setValuesFromBaseConfig(AssistConfig baseConfig) {
        setAgentName(baseConfig.getAgentName());
        setConnectSecurely(baseConfig.isConnectSecurely());
        setCorrelationId(baseConfig.getCorrelationId());
        setServerHost(baseConfig.getServerHost());
        setServerPort(baseConfig.getServerPort());
        setSessionToken(baseConfig.getSessionToken());
        setTrustManager(baseConfig.getTrustManager());
        setHostnameVerifier(baseConfig.getHostnameVerifier());
        setMediaMode(baseConfig.getMediaMode());
        setSharedDocumentAuthHandler(baseConfig.getSharedDocumentAuthHandler());
        setSharedDocumentReceivedListener(baseConfig.getSharedDocumentReceivedListener());
        setAnnotationListener(baseConfig.getAnnotationListener());
        setSharedDocumentViewConstraints(baseConfig.getSharedDocumentViewConstraints());
        setErrorListener(baseConfig.getErrorListener());
        setCobrowseListener(baseConfig.getCobrowseListener());
        setCobrowseAuthListener(baseConfig.getCobrowseAuthListener());
        setUUI(baseConfig.getUUI());
        setAgentCobrowseListener(baseConfig.getAgentCobrowseListener());
        setConnectionStatusListener(baseConfig.getConnectionStatusListener());
        setConnectionProfile(baseConfig.getConnectionProfile());
    }

    public String getUUI() {
        return uui;
    }

    public void setUUI(String uui) {
        this.uui = uui;
    }
        
    public ConnectionStatusListener getConnectionStatusListener() {
        // Falls back to a LoggingConnectionStatusListener, cached so every later build() shares
        // the same instance.
        if(connectionStatusListener == null) {
            connectionStatusListener = new LoggingConnectionStatusListener();
        }
        return connectionStatusListener;
    }

    /**
     * Passing null makes the next build() install a new logging listener, since the getter refills
     * a null field.
     */
    public AssistConfigBuilder setConnectionStatusListener(
            ConnectionStatusListener connectionStatusListener) {
        this.connectionStatusListener = connectionStatusListener;
        
        return this;
    }

    public ConnectionProfile getConnectionProfile() {
        if(connectionProfile == null) {
            // Default profile: initial connection timeout 30.0, six retry intervals each double
            // the previous from 1.0 to 32.0, and a reconnect timeout of 5.0; built once and reused
            // by later builds.
            connectionProfile = new ConnectionProfile.Builder()
                                    .setInitialConnectionTimeout(30.0)
                                    .setRetryIntervals(1.0, 2.0, 4.0, 8.0, 16.0, 32.0)
                                    .setReconnectTimeouts(5.0)
                                    .build();
        }
        return connectionProfile;
    }

    /**
     * Passing null brings back the default profile on the next build(), because the getter
     * rebuilds it.
     */
    public AssistConfigBuilder setConnectionProfile(ConnectionProfile connectionProfile) {
        this.connectionProfile = connectionProfile;
        
        return this;
    }
    
}
