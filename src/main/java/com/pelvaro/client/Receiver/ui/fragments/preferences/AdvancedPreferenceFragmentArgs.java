/*
 * Turns a navigation argument Bundle into an immutable holder for a store identifier and two
 * launch-origin flags. fromBundle is the only way to build an instance: it reads each key, fills a
 * default when the key is absent, and stores every value in the arguments map. The getters then
 * read that map back and cast, so they rely on fromBundle having put all three keys. equals,
 * hashCode and toString all go through the getters, so two instances built from bundles with the
 * same values are equal.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences;

import android.os.Bundle;

import androidx.navigation.NavArgs;

import java.util.HashMap;

public class AdvancedPreferenceFragmentArgs
        implements NavArgs {
    /**
     * Keyed by the bundle argument names; after fromBundle it holds exactly three entries, with
     * the booleans stored boxed.
     */
    private final HashMap arguments = new HashMap();

    private AdvancedPreferenceFragmentArgs() {
    }

    public static AdvancedPreferenceFragmentArgs fromBundle(Bundle bundle) {
        AdvancedPreferenceFragmentArgs __result = new AdvancedPreferenceFragmentArgs();
        // Sets the class loader the bundle uses to unmarshal its contents to this app's loader
        // before any value is read.
        bundle.setClassLoader(AdvancedPreferenceFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("storeId")) {
            String storeId;
            storeId = bundle.getString("storeId");
            // getString also yields null when the key maps to a non-String value, so an explicit
            // null and a wrong type both end here with an exception rather than the default.
            if (storeId == null) {
                throw new IllegalArgumentException("Argument \"storeId\" is marked as non-null but was passed a null value.");
            }
            __result.arguments.put("storeId", storeId);
        } else {
            // An absent key falls back to this fixed default, so getStoreId never returns null for
            // instances from fromBundle.
            __result.arguments.put("storeId", "d7f8e217-c12d-40c1-aad1-c902d6bf7a4c");
        }
        if (bundle.containsKey("isLaunchedFromStoreListActivity")) {
            boolean isLaunchedFromStoreListActivity;
            // containsKey was checked first, so false here means the caller passed false or a
            // non-boolean value, not that the key was missing.
            isLaunchedFromStoreListActivity = bundle.getBoolean("isLaunchedFromStoreListActivity");
            __result.arguments.put("isLaunchedFromStoreListActivity", isLaunchedFromStoreListActivity);
        } else {
            __result.arguments.put("isLaunchedFromStoreListActivity", false);
        }
        if (bundle.containsKey("isLaunchedFromAddStoreActivity")) {
            boolean isLaunchedFromAddStoreActivity;
            isLaunchedFromAddStoreActivity = bundle.getBoolean("isLaunchedFromAddStoreActivity");
            __result.arguments.put("isLaunchedFromAddStoreActivity", isLaunchedFromAddStoreActivity);
        } else {
            __result.arguments.put("isLaunchedFromAddStoreActivity", false);
        }
        return __result;
    }

    /**
     * Unboxes the stored Boolean; fromBundle always stores one for this key, so the cast never
     * meets null.
     */
    @SuppressWarnings("unchecked")
    public boolean getLaunchedFromAddStoreActivity() {
        return (boolean) arguments.get("isLaunchedFromAddStoreActivity");
    }

    @SuppressWarnings("unchecked")
    public boolean getLaunchedFromStoreListActivity() {
        return (boolean) arguments.get("isLaunchedFromStoreListActivity");
    }

    @SuppressWarnings("unchecked")
    public String getStoreId() {
        return (String) arguments.get("storeId");
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        AdvancedPreferenceFragmentArgs that = (AdvancedPreferenceFragmentArgs) object;
        // Key presence is compared before the value, so a map lacking a key is never equal to one
        // holding it.
        if (arguments.containsKey("storeId") != that.arguments.containsKey("storeId")) {
            return false;
        }
        if (getStoreId() != null ? !getStoreId().equals(that.getStoreId()) : that.getStoreId() != null) {
            return false;
        }
        if (arguments.containsKey("isLaunchedFromStoreListActivity") != that.arguments.containsKey("isLaunchedFromStoreListActivity")) {
            return false;
        }
        if (getLaunchedFromStoreListActivity() != that.getLaunchedFromStoreListActivity()) {
            return false;
        }
        if (arguments.containsKey("isLaunchedFromAddStoreActivity") != that.arguments.containsKey("isLaunchedFromAddStoreActivity")) {
            return false;
        }
        return getLaunchedFromAddStoreActivity() == that.getLaunchedFromAddStoreActivity();
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Combines fields in declared order with multiplier 31; for example storeId "a" (hash 97),
        // true, false gives 31*1+97=128, then 31*128+1=3969, then 31*3969+0=123039.
        result = 31 * result + (getStoreId() != null ? getStoreId().hashCode() : 0);
        result = 31 * result + (getLaunchedFromStoreListActivity() ? 1 : 0);
        result = 31 * result + (getLaunchedFromAddStoreActivity() ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AdvancedPreferenceFragmentArgs{"
                + "storeId=" + getStoreId()
                + ", isLaunchedFromStoreListActivity=" + getLaunchedFromStoreListActivity()
                + ", isLaunchedFromAddStoreActivity=" + getLaunchedFromAddStoreActivity()
                + "}";
    }
}
