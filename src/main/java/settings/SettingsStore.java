/*
 * Wraps the app's default SharedPreferences behind a lazily created singleton. It holds one key of
 * its own, the flag for the scheduled event job, and gives generic boolean reads for other keys.
 * Writes use apply(), so they reach disk in the background.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvaro.client.sessionmanager.SessionManager;

/**
 * The user's app settings (the default shared preferences of the app context), read by key.
 */
public class SettingsStore {
    private static final String KEY_EVENT_JOB_SCHEDULED = "cas.eventJobScheduled";
    /**
     * Created on the first getInstance call; both overloads share it.
     */
    private static SettingsStore instance;

    private final SharedPreferences preferences;

    /**
     * Package-private, so code in this package can supply any SharedPreferences without going
     * through the singleton.
     */
    SettingsStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            // This overload needs SessionManager to already hold a context.
            instance = new SettingsStore(PreferenceManager.getDefaultSharedPreferences(SessionManager.getInstance().getContext()));
        }
        return instance;
    }

    /**
     * Whichever overload runs first fixes the instance; later calls return it and ignore their
     * context.
     */
    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()));
        }
        return instance;
    }

    /**
     * Whether the CAS event send job was ever scheduled.
     */
    public boolean isEnabled() {
        return preferences.getBoolean(KEY_EVENT_JOB_SCHEDULED, false);
    }

    public void setEventJobScheduled(boolean scheduled) {
        preferences.edit().putBoolean(KEY_EVENT_JOB_SCHEDULED, scheduled).apply();
    }

    /**
     * defValue is unboxed, so it must not be null.
     */
    public boolean getBoolean(String key, Boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }
}
