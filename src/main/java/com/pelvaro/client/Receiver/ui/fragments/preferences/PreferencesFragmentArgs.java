/*
 * Turns a navigation argument Bundle into a holder for a store identifier and two flags about
 * where the screen was opened from. fromBundle checks each key in turn, keeps a supplied value or
 * substitutes a default, and stores all three in the arguments map that the getters read and cast.
 * The store key here is spelled storeID, so a value passed under the spelling storeId is not read
 * and the default applies. equals, hashCode and toString all work through the getters.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences;

import android.os.Bundle;

import androidx.navigation.NavArgs;

import java.util.HashMap;

public class PreferencesFragmentArgs
        implements NavArgs {
    /**
     * Holds boxed values under the bundle key names; fromBundle always fills all three, which the
     * unboxing getters depend on.
     */
    private final HashMap arguments = new HashMap();

    private PreferencesFragmentArgs() {
    }

    public static PreferencesFragmentArgs fromBundle(Bundle bundle) {
        PreferencesFragmentArgs __result = new PreferencesFragmentArgs();
        // Points the bundle at this app's class loader before its contents are first read.
        bundle.setClassLoader(PreferencesFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("storeID")) {
            String storeID;
            storeID = bundle.getString("storeID");
            // A present key with a null or non-String value throws instead of taking the default,
            // so getStoreID never returns null here.
            if (storeID == null) {
                throw new IllegalArgumentException("Argument \"storeID\" is marked as non-null but was passed a null value.");
            }
            __result.arguments.put("storeID", storeID);
        } else {
            // Missing key: the fixed default identifier is used.
            __result.arguments.put("storeID", "d7f8e217-c12d-40c1-aad1-c902d6bf7a4c");
        }
        if (bundle.containsKey("launchedFromReceiverActivity")) {
            boolean launchedFromReceiverActivity;
            // getBoolean yields false if the stored value is not a boolean, so a mistyped value
            // reads the same as an explicit false.
            launchedFromReceiverActivity = bundle.getBoolean("launchedFromReceiverActivity");
            __result.arguments.put("launchedFromReceiverActivity", launchedFromReceiverActivity);
        } else {
            __result.arguments.put("launchedFromReceiverActivity", false);
        }
        if (bundle.containsKey("launchedFromReceiverActivitySnackBar")) {
            boolean launchedFromReceiverActivitySnackBar;
            launchedFromReceiverActivitySnackBar = bundle.getBoolean("launchedFromReceiverActivitySnackBar");
            __result.arguments.put("launchedFromReceiverActivitySnackBar", launchedFromReceiverActivitySnackBar);
        } else {
            // Both launch flags default to false when absent, so a bundle with only storeID yields
            // false for each.
            __result.arguments.put("launchedFromReceiverActivitySnackBar", false);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    public boolean getLaunchedFromReceiverActivity() {
        return (boolean) arguments.get("launchedFromReceiverActivity");
    }

    @SuppressWarnings("unchecked")
    public boolean getLaunchedFromReceiverActivitySnackBar() {
        return (boolean) arguments.get("launchedFromReceiverActivitySnackBar");
    }

    @SuppressWarnings("unchecked")
    public String getStoreID() {
        return (String) arguments.get("storeID");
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
        PreferencesFragmentArgs that = (PreferencesFragmentArgs) object;
        // Each field is compared in two steps, key presence then value, and the first mismatch
        // returns false without checking later fields.
        if (arguments.containsKey("storeID") != that.arguments.containsKey("storeID")) {
            return false;
        }
        if (getStoreID() != null ? !getStoreID().equals(that.getStoreID()) : that.getStoreID() != null) {
            return false;
        }
        if (arguments.containsKey("launchedFromReceiverActivity") != that.arguments.containsKey("launchedFromReceiverActivity")) {
            return false;
        }
        if (getLaunchedFromReceiverActivity() != that.getLaunchedFromReceiverActivity()) {
            return false;
        }
        if (arguments.containsKey("launchedFromReceiverActivitySnackBar") != that.arguments.containsKey("launchedFromReceiverActivitySnackBar")) {
            return false;
        }
        return getLaunchedFromReceiverActivitySnackBar() == that.getLaunchedFromReceiverActivitySnackBar();
    }

    @Override
    public int hashCode() {
        int result = 1;
        // With storeID "a" (hash 97), launchedFromReceiverActivity false and the snack-bar flag
        // true: 31+97=128, then 31*128+0=3968, then 31*3968+1=123009.
        result = 31 * result + (getStoreID() != null ? getStoreID().hashCode() : 0);
        result = 31 * result + (getLaunchedFromReceiverActivity() ? 1 : 0);
        result = 31 * result + (getLaunchedFromReceiverActivitySnackBar() ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PreferencesFragmentArgs{"
                + "storeID=" + getStoreID()
                + ", launchedFromReceiverActivity=" + getLaunchedFromReceiverActivity()
                + ", launchedFromReceiverActivitySnackBar=" + getLaunchedFromReceiverActivitySnackBar()
                + "}";
    }
}
