/*
 * Reads typed values from one SharedPreferences instance and reports a missing or mistyped value
 * as null instead of a default. Each getter checks contains first, so its fallback argument
 * (false, 0, "" or an empty set) is never returned for an absent key. A value stored under another
 * type throws ClassCastException, which is logged and also turned into null.
 */
package com.pelvaro.client.Receiver.util.autoconfig.external;

import android.content.SharedPreferences;

import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.autoconfig.PreferenceReader;

import java.util.Collections;
import java.util.Set;

public class SharedPreferenceReader implements PreferenceReader {

    private final static String TAG = "SharedPreferenceReader";
    private final SharedPreferences sharedPreferences;

    public SharedPreferenceReader(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public Boolean getBoolean(String key) {
        try {
            // Without the contains check, a missing key would return false and look the same as a
            // stored false.
            if (sharedPreferences.contains(key))
                return sharedPreferences.getBoolean(key, false);
        } catch (ClassCastException e) {
            AppLogger.error(TAG, "getBoolean: Expecting boolean but was other.", e);
        }

        return null;
    }

    @Override
    public Float getFloat(String key) {
        try {
            if (sharedPreferences.contains(key))
                return sharedPreferences.getFloat(key, 0);
        } catch (ClassCastException e) {
            AppLogger.error(TAG, "getFloat: Expecting float but was other.", e);
        }

        return null;
    }

    @Override
    public Integer getInt(String key) {
        try {
            // Stored numbers are not converted: a key saved as a long makes getInt throw
            // ClassCastException, so this returns null.
            if (sharedPreferences.contains(key))
                return sharedPreferences.getInt(key, 0);
        } catch (ClassCastException e) {
            AppLogger.error(TAG, "getInt: Expecting int but was other.", e);
        }

        return null;
    }

    @Override
    public Long getLong(String key) {
        try {
            if (sharedPreferences.contains(key))
                return sharedPreferences.getLong(key, 0);
        } catch (ClassCastException e) {
            AppLogger.error(TAG, "getLong: Expecting long but was other.", e);
        }

        return null;
    }

    @Override
    public String getString(String key) {
        try {
            if (sharedPreferences.contains(key))
                return sharedPreferences.getString(key, "");
        } catch (ClassCastException e) {
            AppLogger.error(TAG, "getString: Expecting string but was other.", e);
        }

        return null;
    }

    @Override
    public Set<String> getStringSet(String key) {
        try {
            if (sharedPreferences.contains(key))
                return sharedPreferences.getStringSet(key, Collections.emptySet());
        } catch (ClassCastException e) {
            AppLogger.error(TAG, "getStringSet: Expecting string set but was other.", e);
        }

        return null;
    }
}
