/*
 * Saves one flag value through the feature-flag provider, points the flag manager at a store, then
 * reads three flags: one with a stored value, one listed without a value, and one unlisted. The
 * current activity is registered and the network is removed first, so the manager works only from
 * what is stored.
 */
package com.pelvaro.client.FeatureFlag;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.net.ConnectivityManager;

import com.pelvaro.Receiver.featureflag.Feature;
import com.pelvaro.Receiver.featureflag.FeatureFlagContentProvider;
import com.pelvaro.client.ActivitiesManager;

import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A store's flags come from the values stored for its key (the Base64 store id); a listed flag
 * with no stored value is on, and an unlisted one keeps the caller's default. Offline, no fetch.
 */
@RunWith(RobolectricTestRunner.class)
public class HdxFeatureFlagManagerTest {

    @Test
    public void storedValueListedFlagAndDefault() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivitiesManager.getInstance().registerActivity(activity);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Feature stored = new Feature();
        stored.mFeatureName = "rfandroid_ime";
        stored.mFeatureValue = Boolean.FALSE;
        // The row is tied to a client key, and the manager must derive this same key from the
        // store id given to UpdateClientKey for the value to count.
        stored.mClientKey = "c3RvcmUx";
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The save operations are gathered into the list and then applied as one batch through the
        // provider's authority.
        stored.addSaveOps(ops, false);
        activity.getContentResolver().applyBatch(FeatureFlagContentProvider.AUTHORITY, ops);

        HdxFeatureFlagManager flags = HdxFeatureFlagManager.getInstance();
        flags.UpdateClientKey(activity, "store1");

        // The stored false wins over the default true.
        assertFalse(flags.IsFeatureEnabled("rfandroid_ime", true));
        // This flag is listed but has no stored value, so it is on even though the default is
        // false.
        assertTrue(flags.IsFeatureEnabled("rfandroid_analytics", false));
        // This flag is not listed, so the caller's default false passes through.
        assertFalse(flags.IsFeatureEnabled("rfandroid_unlisted", false));
    }
}
