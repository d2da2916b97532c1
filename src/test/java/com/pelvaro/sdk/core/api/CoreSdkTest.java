/*
 * The CoreSdk singleton is built on the Robolectric application and driven through its public
 * calls, then checked against what the storage, config and feature-flag APIs read back. In the
 * first test, logging settings are persisted and then deleted so that LoggingParams falls back to
 * policies stored through ConfigAPI; a saved flag set is then queried by name. The steps share
 * stored state, so their order matters. The second test registers an event callback and blocks on
 * a latch until two notifications arrive.
 */
package com.pelvaro.sdk.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.config.api.ConfigAPI;
import com.pelvaro.sdk.config.internal.LoggingParams;
import com.pelvaro.sdk.featureflag.api.FeatureFlagAPI;
import com.pelvaro.sdk.featureflag.model.FeatureFlagStatus;
import com.pelvaro.sdk.featureflag.model.FeaturesV2Features;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK core as the Application starts it: its logging settings kept in secure storage (through the
 * app's SecureStorageProvider, encrypted), the policies read through ConfigAPI, the cached feature flags,
 * and its events. The storage cases share one test: the SDK's storage singletons keep the first context.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreSdkTest {

    /**
     * Every SDK call in this class is given this context.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void loggingSettingsAndPoliciesSurviveInSecureStorage() {
        CoreSdk sdk = CoreSdk.getInstance(app);
        sdk.loggingSetLevel(Logger.LoggerLevel.DEBUG2);
        sdk.loggingSetMaxFileCount(5);
        // Persisting reports success as a boolean, and the read-back below depends on it.
        assertTrue(sdk.loggingPersistSettings(app));

        LoggingParams stored = LoggingParams.load(app);
        // The stored record holds the level as the enum's ordinal, so the expected value is
        // DEBUG2.ordinal() rather than the enum itself.
        assertEquals(Logger.LoggerLevel.DEBUG2.ordinal(), stored.getLevel());
        assertEquals(5, stored.getMaxFiles());
        assertEquals(Logger.LoggerLevel.DEBUG2, sdk.loggingGetLevel());

        // Deleting the "LoggingParams" entry (index 0) makes load return null, which is the state
        // the policy fallback below needs.
        assertTrue(SecureStorageAPI.getInstance().deleteData(app, "LoggingParams", 0));
        assertNull(LoggingParams.load(app));

        // With no settings stored, the logging parameters come from the stored policies.
        Policies policies = new Policies(Collections.singletonMap("DefaultLoggerLevel", "7"));
        policies.setPolicyValue("DefaultLoggerOutput", "console");
        assertTrue(ConfigAPI.getInstance().putPolicies(app, policies));

        // Discarding the cached instance means the next getInstance is built after the policies
        // were stored.
        LoggingParams.discardInstance(app);
        LoggingParams params = LoggingParams.getInstance(app);
        // The level 7 comes from the policy string "7", and CONSOLE comes from "console".
        assertEquals(7, params.getLevel());
        assertEquals(LoggingParams.CONSOLE, params.getMode());
        assertEquals("7", ConfigAPI.getInstance().getPolicies(app).getPolicyValue("DefaultLoggerLevel"));

        // Feature flags are read from the copy that the last fetch left in secure storage.
        long inADay = System.currentTimeMillis() + 86_400_000L;
        // The expiry is now plus 86,400,000 ms (24 × 60 × 60 × 1000), so isExpired below is false.
        assertTrue(new FeaturesV2Features(inADay, Collections.singletonMap("mitm.certificate.enable", true)).save(app));
        assertEquals(FeatureFlagStatus.ENABLED, FeatureFlagAPI.getFeatureFlag(app, "mitm.certificate.enable"));
        // A name absent from the saved set yields UNKNOWN, not DISABLED.
        assertEquals(FeatureFlagStatus.UNKNOWN, FeatureFlagAPI.getFeatureFlag(app, "no.such.flag"));
        assertFalse(FeatureFlagAPI.isExpired(app));
    }

    @Test
    public void listenersHearInitialAndChangedValues() throws Exception {
        // The reset clears the event manager's state so that events from earlier tests do not
        // reach this callback.
        CoreSdk.testApiResetEventManager();
        // The list is synchronized because the callback may run on another thread.
        List<Uri> events = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch two = new CountDownLatch(2);
        CoreSdk.startEventCallback("policies", (uri, extras) -> {
            events.add(uri);
            two.countDown();
        });
        CoreSdk.notifyEvent("policies", Collections.singletonMap("MaxLogFiles", "2"));
        CoreSdk.notifyEvent("policies", Collections.singletonMap("MaxLogFiles", "3"));

        assertTrue(two.await(5, TimeUnit.SECONDS));
        assertEquals(Uri.parse("event://policies/initial/policies"), events.get(0));
        assertEquals(Uri.parse("event://policies/changed/MaxLogFiles"), events.get(1));
    }
}
