/*
 * Gathers session settings from launch intent extras, feature flags, the default preference store,
 * and profile lookups passed in per call. Callers hand over the intent with setIntent, which also
 * parses its policy flag and two settings maps, and call loadStoreFlags to fill the boolean flags;
 * getters then read those fields. Several getters share one field, so the store flag and the
 * deferred-initialization flag each drive more than one feature.
 */
package app.store;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import app.resources.ResourceIds;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.Profile;
import audio.FeatureFlags;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionConnection {

    /**
     * Static, so all instances share it, and each constructor call reassigns it from
     * FeatureFlags.getInstance().
     */
    private static FeatureFlags featureFlags;

    private Context context;

    private Intent intent;
    /**
     * These stay false until loadStoreFlags runs, except immersiveMode and applyStorePolicies,
     * which isImmersiveKeyboard and setIntent set.
     */
    private boolean storeEnabled;
    private boolean debugLogging;
    private boolean hideTitleBar;
    private boolean sessionEnabled;
    private boolean immersiveMode;
    private boolean applyStorePolicies;
    private boolean notifyOnExit;
    private boolean deferredInit;

    /**
     * Filled from intent extras and never cleared, so keys from earlier intents remain and
     * repeated keys are overwritten.
     */
    private Map nonUiDefaults = new ConcurrentHashMap();
    private Map nonUiServiceSettings = new ConcurrentHashMap();

    public SessionConnection(Context context) {
        this.context = context;
        this.featureFlags = FeatureFlags.getInstance();
    }

    private void putNonUiDefault(HashMap map, String key) {
        this.nonUiDefaults.put(key, (String) map.get(key));
    }

    private void putServiceSetting(HashMap map, String key) {
        this.nonUiServiceSettings.put(key, (String) map.get(key));
    }

    private void readIntentExtras(Intent intent) {
        String applyStorePoliciesKey = "ApplyConfigStorePolicies";

        String isApplyConfigEnabled = intent.getStringExtra(applyStorePoliciesKey);

        // Only a case-insensitive "true" enables it; a missing or other value leaves it false.
        if (isApplyConfigEnabled == null) {
            applyStorePolicies = false;
        } else {
            applyStorePolicies = Boolean.parseBoolean(isApplyConfigEnabled);
        }

        // The extra must be a HashMap with String values, else a cast throws; a null value makes
        // the ConcurrentHashMap put throw NullPointerException.
        HashMap<String, String> defaultNonUiSettings = (HashMap<String, String>) intent.getSerializableExtra("NON_UI_SETTINGS_DEFAULTS");

        if (defaultNonUiSettings != null) {
            defaultNonUiSettings.keySet().forEach((key) -> putNonUiDefault(defaultNonUiSettings, key));
        }

        HashMap<String, String> asNonUiSettings = (HashMap<String, String>) intent.getSerializableExtra("NonUIConfigServiceSettings");

        if (asNonUiSettings != null) {
            asNonUiSettings.keySet().forEach((key) -> putServiceSetting(asNonUiSettings, key));
        }
    }

    /**
     * Example: with SSLEnable absent at both keys the result is false; a value at the top key wins
     * even if the WFClient entry differs.
     */
    public boolean isSslEnabled(Profile profile) {
        String sslProfileKey = "SSLEnable";
        Boolean sslProfileValue = Profile.ProfileValues.getBooleanOrNull(profile, sslProfileKey);

        if (sslProfileValue != null) {
            return sslProfileValue;
        }

        // Fall back to the WFClient section of the user profile
        String wfClientSslProfileKey = Profile.ProfileValues.key("user", "WFClient", sslProfileKey);
        Boolean wfClientSslProfileValue = Profile.ProfileValues.getBooleanOrNull(profile, wfClientSslProfileKey);

        return (wfClientSslProfileValue != null ? wfClientSslProfileValue : false);
    }

    /**
     * Reads the intent given to setIntent; before that call the field is null and this throws, as
     * do getSrId and isCasEnabled.
     */
    public String getAppName() {
        return intent.getStringExtra("AppName");
    }

    public int getProfileDepth(Profile profile) {
        int defaultVal = 2;
        int maxDepth = 10;
        return Profile.ProfileValues.getInt(profile, ICAProfile.audioSettingKey, maxDepth, defaultVal);
    }

    public boolean isCasEnabled() {
        String casFlag = "isCasEnabledStore";
        return intent.getBooleanExtra(casFlag, false);
    }

    public Map getNonUiServiceSettings() {
        return nonUiServiceSettings;
    }

    public Intent getIntent() {
        return intent;
    }

    public boolean isDeferredInit() {
        return deferredInit;
    }

    /**
     * The SENS and MRVC channels start through their VC initializers only when initialization is
     * deferred to them (the older activity gated both on the session handler's usesVcInitializers).
     */
    public boolean isSensEnabled() {
        return deferredInit;
    }

    public boolean isMrvcEnabled() {
        return deferredInit;
    }

    /**
     * Whether the session size calculators track the sizes they are given, which the display
     * settings update relies on.
     */
    public boolean isMobileOptimized() {
        // Same value as isPaddingEnabled; both report storeEnabled, which loadStoreFlags reads
        // with default true.
        return storeEnabled;
    }

    public boolean isPaddingEnabled() {
        return storeEnabled;
    }

    public Map getNonUiDefaults() {
        return nonUiDefaults;
    }

    public int getProfileLimit(Profile profile) {
        int defaultVal = 0;
        int maxLimit = 10;
        // Reads the screen orientation key, passing limit 10 and fallback 0 to getInt.
        return Profile.ProfileValues.getInt(profile, ICAProfile.screenOrientationKey, maxLimit, defaultVal);
    }

    public String getSrId() {
        return intent.getStringExtra("IntentKeySrId");
    }

    /**
     * Must run before the flag getters, which otherwise return false; each key comes from
     * resources, and the second argument is its default.
     */
    public void loadStoreFlags() {
        this.storeEnabled = this.featureFlags.isFeatureEnabled(context.getString(ResourceIds.storeEnabledKey), true);
        this.debugLogging = this.featureFlags.isFeatureEnabled(context.getString(ResourceIds.debugLoggingKey), false);
        this.hideTitleBar = this.featureFlags.isFeatureEnabled(context.getString(ResourceIds.hideTitleBarKey), false);
        this.sessionEnabled = this.featureFlags.isFeatureEnabled(context.getString(ResourceIds.sessionEnabledKey), true);
        this.notifyOnExit = this.featureFlags.isFeatureEnabled(context.getString(ResourceIds.notifyOnExitKey), true);
        this.deferredInit = this.featureFlags.isFeatureEnabled(context.getString(ResourceIds.deferredInitKey), false);
    }

    public boolean isSupported() {
        return true;
    }

    public boolean isNotifyOnExit() {
        return this.notifyOnExit;
    }

    public boolean isChannelWarningDisabled() {
        // Uses the app's default preferences, not the per-activity store PreferencesSource gives;
        // an absent key returns false.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String channelWarningKey = "DisableChannelMonitoringWarnings";
        boolean disableChannelWarningDefault = false;
        return prefs.getBoolean(channelWarningKey, disableChannelWarningDefault);
    }

    public boolean isSessionEnabled() {
        return this.sessionEnabled;
    }

    public boolean isImmersiveKeyboard(Configuration conf, Profile preferences) {
        immersiveMode = true;
        // The field holds the negated profile setting
        immersiveMode = !Profile.ProfileValues.getBoolean(preferences, "WfAndroidImmersiveMode", false);
        // Example: WfAndroidImmersiveMode true stores immersiveMode false; with conf.keyboard not
        // KEYBOARD_NOKEYS (1) and hardKeyboardHidden equal to HARDKEYBOARDHIDDEN_NO (1), this
        // returns true. A false or absent setting always returns false.
        return !immersiveMode && conf.keyboard != 1 && conf.hardKeyboardHidden == 1;
    }

    public boolean isHideTitleBar() {
        return this.hideTitleBar;
    }

    /**
     * Call before the intent getters; it reparses extras, resetting applyStorePolicies from the
     * new intent.
     */
    public void setIntent(Intent intent) {
        this.intent = intent;
        readIntentExtras(intent);
    }

    public boolean isApplyStorePolicies() {
        return applyStorePolicies;
    }
}
