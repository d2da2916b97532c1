/*
 * Turns a navigation argument Bundle into a holder for a single store identifier, read by
 * fromBundle and exposed through getStoreId. A missing key gets a fixed default, while a key
 * present with a null or non-String value is rejected, so every instance built here carries a
 * non-null id. equals and hashCode depend on that id alone.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences;

import android.os.Bundle;

import androidx.navigation.NavArgs;

import java.util.HashMap;

public class DisplayPreferenceFragmentArgs
        implements NavArgs {
    private final HashMap arguments = new HashMap();

    private DisplayPreferenceFragmentArgs() {
    }

    public static DisplayPreferenceFragmentArgs fromBundle(Bundle bundle) {
        DisplayPreferenceFragmentArgs __result = new DisplayPreferenceFragmentArgs();
        bundle.setClassLoader(DisplayPreferenceFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("storeId")) {
            String storeId;
            storeId = bundle.getString("storeId");
            // getString gives null both for an explicit null and for a value of another type, and
            // either case throws rather than falling back to the default.
            if (storeId == null) {
                throw new IllegalArgumentException("Argument \"storeId\" is marked as non-null but was passed a null value.");
            }
            __result.arguments.put("storeId", storeId);
        } else {
            __result.arguments.put("storeId", "d7f8e217-c12d-40c1-aad1-c902d6bf7a4c");
        }
        return __result;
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
        DisplayPreferenceFragmentArgs that = (DisplayPreferenceFragmentArgs) object;
        if (arguments.containsKey("storeId") != that.arguments.containsKey("storeId")) {
            return false;
        }
        return getStoreId() != null ? getStoreId().equals(that.getStoreId()) : that.getStoreId() == null;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Only one field is mixed in, so the result is 31 plus the id's String hash; for example
        // "a" gives 31+97=128.
        result = 31 * result + (getStoreId() != null ? getStoreId().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DisplayPreferenceFragmentArgs{"
                + "storeId=" + getStoreId()
                + "}";
    }
}
