package settings;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvaro.client.sessionmanager.SessionManager;

/**
 * The user's app settings (the default shared preferences of the app context), read by key.
 */
public class SettingsStore {
    private static SettingsStore instance;

    private final SharedPreferences preferences;

    SettingsStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore(PreferenceManager.getDefaultSharedPreferences(SessionManager.getInstance().getContext()));
        }
        return instance;
    }

    public boolean getBoolean(String key, Boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }
}
