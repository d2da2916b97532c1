/*
 * Converts a navigation argument Bundle into a holder for a single store identifier. fromBundle
 * places either the supplied id or a fixed default into the arguments map, and getStoreId reads
 * and casts it back; a key present with a null or non-String value raises
 * IllegalArgumentException. As a result, instances from fromBundle always hold a non-null id, and
 * equality and hashing depend on it alone.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences;

import android.os.Bundle;

import androidx.navigation.NavArgs;

import java.util.HashMap;

public class WorkspaceHubPreferenceFragmentArgs
        implements NavArgs {
    private final HashMap arguments = new HashMap();

    private WorkspaceHubPreferenceFragmentArgs() {
    }

    public static WorkspaceHubPreferenceFragmentArgs fromBundle(Bundle bundle) {
        WorkspaceHubPreferenceFragmentArgs __result = new WorkspaceHubPreferenceFragmentArgs();
        // The bundle's class loader is set to this app's loader before any value is read from it.
        bundle.setClassLoader(WorkspaceHubPreferenceFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("storeId")) {
            String storeId;
            storeId = bundle.getString("storeId");
            if (storeId == null) {
                throw new IllegalArgumentException("Argument \"storeId\" is marked as non-null but was passed a null value.");
            }
            __result.arguments.put("storeId", storeId);
        } else {
            // Used whenever the caller passes no storeId key, so navigation without arguments
            // still yields an id.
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
        WorkspaceHubPreferenceFragmentArgs that = (WorkspaceHubPreferenceFragmentArgs) object;
        // Mismatched key presence makes the instances unequal before their ids are compared.
        if (arguments.containsKey("storeId") != that.arguments.containsKey("storeId")) {
            return false;
        }
        return getStoreId() != null ? getStoreId().equals(that.getStoreId()) : that.getStoreId() == null;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + (getStoreId() != null ? getStoreId().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "WorkspaceHubPreferenceFragmentArgs{"
                + "storeId=" + getStoreId()
                + "}";
    }
}
