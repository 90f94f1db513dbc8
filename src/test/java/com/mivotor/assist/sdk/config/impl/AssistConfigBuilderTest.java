/*
 * Checks where AssistConfigBuilder takes each value from when looking up is enabled. Values set on
 * the builder come first, then default shared preferences, then application meta-data, and
 * built-in defaults last. Preferences and meta-data are written through Robolectric before
 * building, and a config rebuilt from a base keeps the base's objects.
 */
package com.mivotor.assist.sdk.config.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.mivotor.assist.sdk.config.AssistConfig;

import javax.net.ssl.HostnameVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's default configuration: default preferences, then manifest meta-data, then defaults. */
@RunWith(RobolectricTestRunner.class)
public class AssistConfigBuilderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Preferences and meta-data are consulted only when this flag is set before build.
     */
    private AssistConfig buildLookingUp(AssistConfigBuilder builder) {
        builder.setLookInPreferencesAndMetaData(true);
        return builder.build();
    }

    @Test
    public void eachValueComesFromPreferencesThenMetaDataThenDefault() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("assist-host", "pref-host").putString("assist-secure", "true").commit();
        Bundle metaData = new Bundle();
        metaData.putString("assist-host", "meta-host");
        metaData.putString("assist-secure", "false");
        metaData.putString("assist-port", "9000");
        metaData.putString("assist-agent", "meta-agent");
        // Meta-data is put straight into the package info Robolectric keeps, where the builder
        // reads the application's meta-data.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;

        AssistConfig config = buildLookingUp(new AssistConfigBuilder(app));

        // Host and secure come from preferences even though meta-data also sets them. Port and
        // agent appear only in meta-data, and "9000" is parsed to 9000.
        assertEquals("pref-host", config.getServerHost());
        assertTrue(config.isConnectSecurely());
        assertEquals(9000, config.getServerPort());
        assertEquals("meta-agent", config.getAgentName());
    }

    @Test
    public void withNoPreferencesOrMetaDataTheDefaultsApply() {
        AssistConfig config = buildLookingUp(new AssistConfigBuilder(app));

        // With nothing set, host and agent are null, the port is 8080 and the connection is not
        // secure.
        assertNull(config.getServerHost());
        assertEquals(8080, config.getServerPort());
        assertFalse(config.isConnectSecurely());
        assertNull(config.getAgentName());
    }

    @Test
    public void valuesSetOnTheBuilderComeBeforePreferences() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("assist-host", "pref-host").putString("assist-agent", "pref-agent").commit();

        AssistConfig config = buildLookingUp(new AssistConfigBuilder(app)
                .setServerHost("localhost").setAgentName("agent1"));

        // Values set on the builder win over the preferences for the same keys.
        assertEquals("localhost", config.getServerHost());
        assertEquals("agent1", config.getAgentName());
    }

    @Test
    public void configBuiltFromABaseConfigKeepsItsHostnameVerifierAndConnectionProfile() {
        HostnameVerifier verifier = (host, session) -> true;
        ConnectionProfile profile = new ConnectionProfile.Builder().setInitialConnectionTimeout(3.0).build();
        AssistConfig base = new AssistConfigBuilder(app).setServerHost("localhost")
                .setHostnameVerifier(verifier).setConnectionProfile(profile).build();

        AssistConfig rebuilt = new AssistConfigBuilder(app, base).build();

        // assertSame requires the very same verifier and profile instances, so the rebuild carries
        // these objects over as they are.
        assertSame(verifier, rebuilt.getHostnameVerifier());
        assertSame(profile, rebuilt.getConnectionProfile());
    }
}
