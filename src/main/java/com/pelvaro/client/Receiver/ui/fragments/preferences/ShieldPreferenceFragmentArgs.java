/*
 * Builds, from a navigation argument Bundle, a holder carrying one store identifier. fromBundle
 * keeps the caller's id when the key is present, substitutes a fixed default when it is absent,
 * and throws when the key holds null or a non-String value. getStoreId casts the stored value
 * back, and equals and hashCode compare and hash only that id.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences;

import android.os.Bundle;

import androidx.navigation.NavArgs;

import java.util.HashMap;

public class ShieldPreferenceFragmentArgs
        implements NavArgs {
    private final HashMap arguments = new HashMap();

    private ShieldPreferenceFragmentArgs() {
    }

    public static ShieldPreferenceFragmentArgs fromBundle(Bundle bundle) {
        ShieldPreferenceFragmentArgs __result = new ShieldPreferenceFragmentArgs();
        bundle.setClassLoader(ShieldPreferenceFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("storeId")) {
            String storeId;
            storeId = bundle.getString("storeId");
            if (storeId == null) {
                // Rejecting here, rather than defaulting, means a caller that explicitly sends no
                // id fails at once instead of getting the default store.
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
        ShieldPreferenceFragmentArgs that = (ShieldPreferenceFragmentArgs) object;
        if (arguments.containsKey("storeId") != that.arguments.containsKey("storeId")) {
            return false;
        }
        return getStoreId() != null ? getStoreId().equals(that.getStoreId()) : that.getStoreId() == null;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // One field only: for id "ab", whose String hash is 97*31+98=3105, the result is
        // 31*1+3105=3136.
        result = 31 * result + (getStoreId() != null ? getStoreId().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ShieldPreferenceFragmentArgs{"
                + "storeId=" + getStoreId()
                + "}";
    }
}
