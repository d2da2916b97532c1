/*
 * Collects the resources returned by one enumeration and records whether that enumeration was
 * full, partial or failed. Each resource added is kept in an in-memory list and also written as
 * JSON to the app's default shared preferences under its id, so a later add with the same id
 * replaces the stored JSON. isFull reports true only after setEnumerationType has been given
 * "full" in any letter case.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class SFResourceDocument {
    private EnumerationType enumerationType;
    /**
     * Resources in the order added; getResources returns this same list object, so changes callers
     * make to it show up here.
     */
    private ArrayList resources = new ArrayList();

    public SFResourceDocument() {
    }

    private boolean isEnumerationType(EnumerationType eType) {
        return enumerationType == eType;
    }

    public void addResource(Resource resource) {
        resources.add(resource);
        // Store the resource as JSON in the default shared preferences, keyed by its id.
        SharedPreferences snapshot = PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getAppContext());
        SharedPreferences.Editor snapshotEditor = snapshot.edit();
        Gson gson = new Gson();
        String json = gson.toJson(resource);
        snapshotEditor.putString(resource.getId(), json);
        // commit writes to storage synchronously on the calling thread before returning, once for
        // every resource added.
        snapshotEditor.commit();
    }

    public void logResources() {
        final String TAG = "SFResDoc";
        AppLogger.warn(TAG, "Count: " + resources.size());
        for (Object resource2 : resources) {
            Resource resource = (Resource) resource2;
            AppLogger.warn(TAG, resource.toString());
        }
    }

    public List getResources() {
        return resources;
    }

    public boolean isFull() {
        // Before setEnumerationType runs the type is null, which is unequal to FULL, so this gives
        // false.
        return isEnumerationType(EnumerationType.FULL);
    }

    public void setEnumerationType(String typeAttrib) {
        enumerationType = EnumerationType.fromString(typeAttrib);

    }

    @Override
    public String toString() {
        final String NL = "\n";
        return "SFResourceDocument{" + NL +
                "mEnumerationType=" + enumerationType + NL +
                "Resources Count:" + resources.size() + NL + NL + '}' + NL;
    }

    private enum EnumerationType {
        FULL,
        PARTIAL,
        FAILED;


        public static EnumerationType fromString(String eType) {
            String internalValue = eType.toLowerCase();
            // Unknown text falls back to FAILED, the same as "failed", so isFull stays false for
            // it.
            EnumerationType type = FAILED;
            switch (internalValue) {
                case "full":
                    type = FULL;
                    break;
                case "partial":
                    type = PARTIAL;
                    break;
                case "failed":
                    type = FAILED;
                    break;
                default:
                    type = FAILED;
                    break;

            }
            return type;
        }
    }
}
