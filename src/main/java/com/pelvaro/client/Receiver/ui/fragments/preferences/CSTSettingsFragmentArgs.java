/*
 * Turns a navigation argument Bundle into a holder for an optional array of store list entries and
 * an edit-permission flag. fromBundle reads both keys, substituting null for a missing list and
 * true for a missing flag, and the getters cast the stored values back out. equals and hashCode
 * read through the same getters.
 */
package com.pelvaro.client.Receiver.ui.fragments.preferences;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavArgs;

import com.pelvaro.client.Receiver.repository.storage.CSTStoreListData;

import java.util.Arrays;
import java.util.HashMap;

public class CSTSettingsFragmentArgs
        implements NavArgs {
    private final HashMap arguments = new HashMap();

    private CSTSettingsFragmentArgs() {
    }

    public static CSTSettingsFragmentArgs fromBundle(Bundle bundle) {
        CSTSettingsFragmentArgs __result = new CSTSettingsFragmentArgs();
        // The class loader must be set before getParcelableArray so the bundle can recreate
        // CSTStoreListData objects from their parcelled form.
        bundle.setClassLoader(CSTSettingsFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("storeList")) {
            CSTStoreListData[] storeList;
            // Bundle returns a Parcelable[], which cannot be cast to CSTStoreListData[], so its
            // elements are copied into a new array of the right type; an element of another
            // Parcelable type makes arraycopy throw ArrayStoreException.
            Parcelable[] __array = bundle.getParcelableArray("storeList");
            if (__array != null) {
                storeList = new CSTStoreListData[__array.length];
                System.arraycopy(__array, 0, storeList, 0, __array.length);
            } else {
                // A key present with a null value and a missing key both end up as a null
                // storeList; an empty array stays a zero-length array.
                storeList = null;
            }
            __result.arguments.put("storeList", storeList);
        } else {
            __result.arguments.put("storeList", null);
        }
        if (bundle.containsKey("allowEdit")) {
            boolean allowEdit;
            allowEdit = bundle.getBoolean("allowEdit");
            __result.arguments.put("allowEdit", allowEdit);
        } else {
            // Editing defaults to allowed when the caller does not pass the flag.
            __result.arguments.put("allowEdit", true);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    public boolean getAllowEdit() {
        return (boolean) arguments.get("allowEdit");
    }

    @SuppressWarnings("unchecked")
    public CSTStoreListData[] getStoreList() {
        return (CSTStoreListData[]) arguments.get("storeList");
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
        CSTSettingsFragmentArgs that = (CSTSettingsFragmentArgs) object;
        if (arguments.containsKey("storeList") != that.arguments.containsKey("storeList")) {
            return false;
        }
        if (getStoreList() != null ? !getStoreList().equals(that.getStoreList()) : that.getStoreList() != null) {
            return false;
        }
        if (arguments.containsKey("allowEdit") != that.arguments.containsKey("allowEdit")) {
            return false;
        }
        return getAllowEdit() == that.getAllowEdit();
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Arrays.hashCode hashes the element contents and returns 0 for a null array, so a missing
        // list adds nothing before the flag is mixed in.
        result = 31 * result + Arrays.hashCode(getStoreList());
        result = 31 * result + (getAllowEdit() ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CSTSettingsFragmentArgs{"
                + "storeList=" + getStoreList()
                + ", allowEdit=" + getAllowEdit()
                + "}";
    }
}
