/*
 * Adds read and write access for SettingsStorage on top of the settings loaded by
 * BasePreferencesStorage. Getters return the in-memory fields filled at construction. Each setter
 * first writes the value to the HDX preferences through one of four save helpers and updates the
 * field only when that write reports success, so a failed write leaves the old value in memory.
 * Three setters return that outcome as a boolean; the rest fail silently. setSslVersion also
 * retires the older ssl key, setPinToHomeScreen also updates an analytics property, and the
 * recreate flag is read from the store on each call instead of being cached.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.content.Context;

import app.analytics.AnalyticsTracker;
import com.pelvaro.client.Receiver.util.AppLogger;

public class PreferencesStorage extends BasePreferencesStorage implements SettingsStorage
{
    public PreferencesStorage(Context context)
    {
        super(context);
    }

    /**
     * All four save helpers count a write as successful when the put call returns a non-null
     * value, and every setter that calls them relies on that result. Only this boolean helper
     * logs, at verbose level, with the key and value.
     */
    private boolean saveBoolean(String key, boolean value)
    {
        AppLogger.verbose("PreferencesStorage", "putBoolean given item '" + key + "' value '" + value);
        return (preferences.putBoolean(key, value) != null);
    }

    private boolean saveInt(String key, int value)
    {
        return (preferences.putInt(key, value) != null);
    }

    private boolean saveLong(String key, long value)
    {
        return (preferences.putLong(key, value) != null);
    }

    private boolean saveString(String key, String value)
    {
        return (preferences.putString(key, value) != null);
    }

    /**
     * As in every setter here, the field changes only after the store accepted the value, so
     * memory never holds a value the store rejected.
     */
    @Override
    public void setPredictiveText(boolean predictiveText) {
        if (!saveBoolean("predictiveText", predictiveText)) {
            return;
        }

        this.predictiveText = predictiveText;
    }

    public long getLastTimeStamp() { return lastTimeStamp; }

    @Override
    public int getLaunchPreference() { return launchPreference; }

    public boolean getRsaSoftTokenEnabledGlobally() { return rsaSoftTokenEnabledGlobally; }

    @Override
    public int getSslVersion() {
        return sslVersion;
    }

    @Override
    public void setUsageStats(boolean usageStats) {
        if (!saveBoolean("usageStats", usageStats)) {
            return;
        }

        this.usageStats = usageStats;
    }

    /**
     * Writes only to the HDX store, while loadSettings first reads keyboardSync from the default
     * SharedPreferences whenever that store holds the key.
     */
    @Override
    public void setKeyboardSync(boolean keyboardSync) {
        if (!saveBoolean("keyboardSync", keyboardSync)) {
            return;
        }

        this.keyboardSync = keyboardSync;
    }

    @Override
    public boolean isAllowLegacyStoreAccess() {
        return allowLegacyStoreAccess;
    }

    @Override
    public boolean isWorkspaceHubEnabled() {
        return enableWorkspaceHub;
    }

    /**
     * Stored as a long under "lastTimeStamp", with 0 read back when the key is missing.
     */
    public void setLastTimeStamp(long lastTimeStamp) {
        if (!saveLong("lastTimeStamp", lastTimeStamp)) {
            return;
        }

        this.lastTimeStamp = lastTimeStamp;
    }

    @Override
    public void setEdtSetting(boolean edtSetting) {
        if (!saveBoolean("edtSetting", edtSetting)) {
            return;
        }

        this.edtSetting = edtSetting;
    }

    @Override
    public void setClientName(String clientName) {
        if (!saveString("clientName", clientName)) {
            return;
        }

        this.clientName = clientName;
    }

    @Override
    public void setUserEdtSetting(boolean userEdtSetting) {
        if (!saveBoolean("useredtSetting", userEdtSetting)) {
            return;
        }

        useredtSetting = userEdtSetting;
    }

    @Override
    public boolean isStrictCertificateValidation() {
        return strictCertificateValidation;
    }

    @Override
    public long getKeyboardMap() {
        return keyboardMap;
    }

    @Override
    public void setClipboardAccess(boolean clipboardAccess) {
        if (!saveBoolean("clipboardAccess", clipboardAccess)) {
            return;
        }

        this.clipboardAccess = clipboardAccess;
    }

    @Override
    public long getTcpDelayReconnect() {
        return tcpDelayReconnect;
    }

    @Override
    public int getSessionResolution() {
        return sessionResolution;
    }

    /**
     * Returns false and leaves the field unchanged when the write fails, so callers can react;
     * setRsaSoftTokenEnabledGlobally and setKeyboardMap follow the same rule.
     */
    @Override
    public boolean setExtendedKeyboardEnabled(boolean enabled) {
        if (!saveBoolean("enableExtendedKeyboard", enabled)) {
            return false;
        }

        enableExtendedKeyboard = enabled;
        return true;
    }

    @Override
    public boolean setRsaSoftTokenEnabledGlobally(boolean enabled) {
        if (!saveBoolean("rsaSoftTokenEnabledGlobally", enabled)) {
            return false;
        }

        rsaSoftTokenEnabledGlobally = enabled;
        return true;
    }

    @Override
    public void setTelemetryLaunchFeasible(boolean feasible) {
        if (!saveBoolean("telemetryLaunchFeasible", feasible)) {
            return;
        }

        telemetryLaunchFeasible = feasible;
    }

    @Override
    public void setEdtStackParameter(boolean edtStackParameter) {
        if (!saveBoolean("edtStackParameter", edtStackParameter)) {
            return;
        }

        this.edtStackParameter = edtStackParameter;
    }

    @Override
    public int getScreenOrientation() { return screenOrientation; }

    @Override
    public void setAllowLegacyStoreAccess(boolean allowLegacyStoreAccess) {
        if (!saveBoolean("allowLegacyStoreAccess", allowLegacyStoreAccess)) {
            return;
        }

        this.allowLegacyStoreAccess = allowLegacyStoreAccess;
    }

    @Override
    public long getTcpDelayConnect() {
        return tcpDelayConnect;
    }

    /**
     * loadSettings reads this key back and then, because the key exists, rewrites the stored value
     * to true; the field keeps the value read before that rewrite.
     */
    @Override
    public void setLocalIME(boolean localIME) {
        if (!saveBoolean("localIME", localIME)) {
            return;
        }

        this.localIME = localIME;
    }

    @Override
    public boolean isExtendedKeyboardEnabled() {
        return enableExtendedKeyboard;
    }

    @Override
    public void setWorkspaceHubEnabled(boolean enabled) {
        if (!saveBoolean("enableWorkspaceHub", enabled)) {
            return;
        }

        enableWorkspaceHub = enabled;
    }

    @Override
    public void setParallelConnect(boolean parallelConnect) {
        if (!saveBoolean("parallelConnect", parallelConnect)) {
            return;
        }

        this.parallelConnect = parallelConnect;
    }

    @Override
    public void setScreenLayout(int screenLayout) {
        if (!saveInt("screenLayout", screenLayout)) {
            return;
        }

        this.screenLayout = screenLayout;
    }

    @Override
    public boolean isEdtSetting() {
        return edtSetting;
    }

    @Override
    public boolean isFloatingWindow() {
        return floatingWindow;
    }

    @Override
    public void setAskBeforeExiting(boolean askBeforeExiting) {
        if (!saveBoolean("askBeforeExiting", askBeforeExiting)) {
            return;
        }

        this.askBeforeExiting = askBeforeExiting;
    }

    @Override
    public boolean isKeepDisplayOn() {
        return keepDisplayOn;
    }

    @Override
    public void setStrictCertificateValidation(boolean strictCertificateValidation) {
        if (!saveBoolean("strictCertificateValidation", strictCertificateValidation)) {
            return;
        }

        this.strictCertificateValidation = strictCertificateValidation;
    }

    @Override
    public boolean isClipboardAccess() {
        return clipboardAccess;
    }

    @Override
    public boolean isKeyboardSync() {
        return keyboardSync;
    }

    /**
     * The legacy key is removed first because loadSettings prefers "sslsdk" over "sslsdk2060";
     * left in place, it would hide the new value on the next load. Example: with sslsdk=0 stored,
     * a call with 2 removes sslsdk and sets sslsdk2060 to 2, so the next load reads 2. The removal
     * stays even if the save below fails.
     */
    @Override
    public void setSslVersion(int sslVersion) {
        String sslsdk = "sslsdk";
        String sslsdk2 = "sslsdk2060";

        if (preferences.contains(sslsdk))
            preferences.remove(sslsdk);
        if (!saveInt(sslsdk2, sslVersion)) {
            return;
        }

        this.sslVersion = sslVersion;
    }

    @Override
    public boolean isEdtStackParameter() {
        return edtStackParameter;
    }

    /**
     * The key is lowercase "keyboardmap", matching loadSettings; a different spelling would not be
     * read back.
     */
    @Override
    public boolean setKeyboardMap(long keyboardMap) {
        if (!saveLong("keyboardmap", keyboardMap)) {
            return false;
        }

        this.keyboardMap = keyboardMap;
        return true;
    }

    @Override
    public long getUdpDelayReconnect() {
        return udpDelayReconnect;
    }

    @Override
    public void setTcpDelayConnect(long tcpDelayConnect) {
        if (!saveLong("tcpDelayConnect", tcpDelayConnect)) {
            return;
        }

        this.tcpDelayConnect = tcpDelayConnect;
    }

    @Override
    public void setPinToHomeScreen(boolean pinToHomeScreen) {
        if (!saveBoolean("pinToHomeScreen", pinToHomeScreen)) {
            return;
        }

        this.pinToHomeScreen = pinToHomeScreen;
        // The analytics property is set only after a successful save, as the text "true" or
        // "false".
        AnalyticsTracker.getInstance().setProperty("Is_pinned_shortcut_suggestion_enable", String.valueOf(pinToHomeScreen));
    }

    @Override
    public boolean isPinToHomeScreen() {
        return pinToHomeScreen;
    }

    @Override
    public boolean isParallelConnect() {
        return parallelConnect;
    }

    @Override
    public void setDisableChannelMonitoringWarnings(boolean disable) {
        // Capitalized key, the same one loadSettings reads.
        if (!saveBoolean("DisableChannelMonitoringWarnings", disable)) {
            return;
        }

        disableChannelMonitoringWarnings = disable;
    }

    @Override
    public void setScreenOrientation(int screenOrientation) {
        if (!saveInt("screenOrientation", screenOrientation)) {
            return;
        }

        this.screenOrientation = screenOrientation;
    }

    @Override
    public void setFloatingWindow(boolean floatingWindow) {
        if (!saveBoolean("floatingWindow", floatingWindow)) {
            return;
        }

        this.floatingWindow = floatingWindow;
    }

    @Override
    public long getUpdDelayConnect() {
        return updDelayConnect;
    }

    @Override
    public void setInputMode(int inputMode) {
        if (!saveInt("inputMode", inputMode)) {
            return;
        }

        this.inputMode = inputMode;
    }

    @Override
    public boolean isPredictiveText() { return predictiveText; }

    @Override
    public boolean isUsageStats() { return usageStats; }

    @Override
    public void setAudio(int audio) {
        if (!saveInt("audio", audio)) {
            return;
        }

        this.audio = audio;
    }

    @Override
    public boolean isTelemetryLaunchFeasible() {
        return telemetryLaunchFeasible;
    }

    @Override
    public long getInactivityTimeout() {
        return inactivityTimeout;
    }

    @Override
    public void setUdpDelayReconnect(long udpDelayReconnect) {
        if (!saveLong("udpDelayReconnect", udpDelayReconnect)) {
            return;
        }

        this.udpDelayReconnect = udpDelayReconnect;
    }

    /**
     * A stored value replaces the feature-flag default on the next load, since loadSettings falls
     * back to 8 only when the key is absent.
     */
    @Override
    public void setSessionResolution(int sessionResolution) {
        if (!saveInt("sessionResolution", sessionResolution)) {
            return;
        }

        this.sessionResolution = sessionResolution;
    }

    @Override
    public int getInputMode() {
        return inputMode;
    }

    @Override
    public void setLaunchPreference(int launchPreference) {
        if (!saveInt("launchPreference", launchPreference)) {
            return;
        }

        this.launchPreference = launchPreference;
    }

    @Override
    public boolean isAskBeforeExiting() {
        return askBeforeExiting;
    }

    @Override
    public boolean isOffline() {
        return offline;
    }

    @Override
    public void setAllowSoftKeyboard(boolean allowSoftKeyboard) {
        if (!saveBoolean("allowSoftKeyboard", allowSoftKeyboard)) {
            return;
        }
        this.allowSoftKeyboard = allowSoftKeyboard;
    }

    @Override
    public boolean isUserEdtSetting() {
        return useredtSetting;
    }

    @Override
    public int getSdCardAccessLevel() {
        return sdCardAccessLevel;
    }

    @Override
    public String getClientName() {
        return clientName;
    }

    @Override
    public void setKeepDisplayOn(boolean keepDisplayOn) {
        if (!saveBoolean("keepDisplayOn", keepDisplayOn)) {
            return;
        }

        this.keepDisplayOn = keepDisplayOn;
    }

    @Override
    public void setTcpDelayReconnect(long tcpDelayReconnect) {
        if (!saveLong("tcpDelayReconnect", tcpDelayReconnect)) {
            return;
        }

        this.tcpDelayReconnect = tcpDelayReconnect;
    }

    @Override
    public int getAudio() {
        return audio;
    }

    /**
     * The save result is ignored and no field is kept; isRecreateFlagSet reads the store on every
     * call and returns false when the key is absent.
     */
    public void setRecreateFlag(boolean recreate) {
        saveBoolean("recreateFlag", recreate);
    }

    public boolean isRecreateFlagSet() {
        return preferences.getBoolean("recreateFlag", false);
    }

    @Override
    public void setOffline(boolean offline) {
        if (!saveBoolean("offline", offline)) {
            return;
        }

        this.offline = offline;
    }

    @Override
    public void setSdCardAccessLevel(int sdCardAccessLevel) {
        if (!saveInt("sdCardAccessLevel", sdCardAccessLevel)) {
            return;
        }

        this.sdCardAccessLevel = sdCardAccessLevel;
    }

    @Override
    public void setUpdDelayConnect(long updDelayConnect) {
        if (!saveLong("updDelayConnect", updDelayConnect)) {
            return;
        }

        this.updDelayConnect = updDelayConnect;
    }

    @Override
    public boolean isAllowSoftKeyboard() {
        return allowSoftKeyboard;
    }

    @Override
    public void setAutoUsbRedirection(boolean autoUsbRedirection) {
        // Capitalized key, matching the one loadSettings reads.
        if (!saveBoolean("AutoUsbRedirection", autoUsbRedirection)) {
            return;
        }

        this.autoUsbRedirection = autoUsbRedirection;
    }

    @Override
    public boolean isLocalIME() {
        return localIME;
    }

    /**
     * With the key absent, loadSettings restores -1, the field's initializer value.
     */
    @Override
    public void setInactivityTimeout(long inactivityTimeout) {
        if (!saveLong("inactivityTimeout", inactivityTimeout)) {
            return;
        }

        this.inactivityTimeout = inactivityTimeout;
    }

    @Override
    public int getScreenLayout() {
        return screenLayout;
    }
}
