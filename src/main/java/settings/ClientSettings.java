package settings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The launch settings that the ICA file handler reads and resets, kept in the app's default shared preferences.
 */
public final class ClientSettings {
    private static final String KEY_ENGINE_LAUNCHER = "engineLauncherEnabled";
    private static final String KEY_OVERRIDE_FLAG = "launchOverrideFlag";

    private ClientSettings() {
    }

    /**
     * Whether sessions start through HDXEngineLauncherActivity rather than HDXRVALauncherActivity; on unless turned off.
     */
    public static boolean isEngineLauncherEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ENGINE_LAUNCHER, true);
    }

    public static void setOverrideFlag(Context context, boolean override) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_OVERRIDE_FLAG, override).apply();
    }
}
