/*
 * Wraps the app-wide default SharedPreferences in one lazily made instance: typed getters return
 * the caller's default when a key is missing, and every put or remove edits and applies a single
 * key. The alias methods (set, setValue, put, removeValue, removePreference) only forward to
 * putString, putBoolean or remove, so each key is written by one path.
 */
package com.pelvaro.client.Receiver.util;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.pelvaro.client.Receiver.repository.android.ApplicationContextHolder;

/**
 * The app's own settings (policy type, tokens, user ids, version, per-store session URLs), kept in
 * the app-wide default preferences file that AppPreferences also reads. Writes are applied at once.
 */
public class AppPreferences2 {
    private static AppPreferences2 instance;

    private final SharedPreferences preferences;

    private AppPreferences2(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Synchronized so that two threads calling first still share one instance; the application
     * context must already be held when this first runs.
     */
    public static synchronized AppPreferences2 getInstance() {
        if (instance == null) {
            instance = new AppPreferences2(PreferenceManager.getDefaultSharedPreferences(
                    ApplicationContextHolder.Companion.getAppContext()));
        }
        return instance;
    }

    public static AppPreferences2 instance() {
        return getInstance();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    /**
     * apply() updates the in-memory values before returning, so a following get sees the new
     * value, while the disk write happens in the background and reports no failure.
     */
    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void set(String key, String value) {
        putString(key, value);
    }

    public void setValue(String key, String value) {
        putString(key, value);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void put(String key, boolean value) {
        putBoolean(key, value);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public void removeValue(String key) {
        remove(key);
    }

    public void removePreference(String key) {
        remove(key);
    }

    /** The session URL saved under the store's id (StoreRepositoryImpl.saveStoreSetting). */
    public String getSessionId(String storeId) {
        // Returns null when nothing was saved for that store id, so callers must handle a missing
        // session.
        return preferences.getString(storeId, null);
    }

    /** The name saved under the store's address, or the address itself. */
    public String resolveStoreName(String storeUrl) {
        // The address doubles as the default: with nothing saved under "store1", the result is
        // "store1" itself.
        return preferences.getString(storeUrl, storeUrl);
    }
}
