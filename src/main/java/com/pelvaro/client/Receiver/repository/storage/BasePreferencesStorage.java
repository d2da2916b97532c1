/*
 * Reads the client's stored settings from a multiprocess preferences store named "HDX" into
 * protected fields once, when an instance is built, so subclasses can serve them from memory. The
 * constructor sets localIME from the locale. It then calls initPreferences, which keeps the
 * context, opens the store through createPreferences and calls loadSettings. loadSettings
 * overwrites the field defaults with stored values. It also carries the localIME value over into
 * keyboardSync, which lives in the app's default SharedPreferences, and picks sslVersion from
 * whichever of two keys is present.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import app.multiprocess.MultiprocessSharedPreferences;
import resources.ResourceIds;
import flags.FeatureFlags;

public class BasePreferencesStorage
{
    protected long   tcpDelayConnect      = 0;
    protected long   updDelayConnect      = 0;
    protected long   tcpDelayReconnect    = 0;
    protected long   udpDelayReconnect    = 0;
    protected long   inactivityTimeout    = -1;
    /**
     * Field initializers run before the constructor body, so this flag-dependent default lasts
     * only until loadSettings reads "sessionResolution", whose fallback is 8 either way.
     */
    protected int sessionResolution = FeatureFlags.getInstance().isEnabled(ResourceIds.sessionResolutionFeature)?8:1;
    protected int    sdCardAccessLevel    = 0;
    protected int    screenLayout         = 0;
    protected int    screenOrientation    = 0;
    protected int    audio                = 2;
    protected int    inputMode            = 0;
    protected int    sslVersion           = 1;
    /**
     * The same constant is the fallback when loadSettings finds no "keyboardmap" key.
     */
    protected long keyboardMap = 0xE08000595L;
    protected boolean keepDisplayOn;
    protected boolean floatingWindow;
    protected boolean clipboardAccess     = true; // enabled by default
    protected boolean enableExtendedKeyboard = true;
    protected boolean predictiveText;
    protected boolean allowSoftKeyboard;
    protected boolean edtSetting          = true;
    protected boolean useredtSetting      = true;
    protected boolean edtStackParameter   = true;
    protected boolean parallelConnect     = true;
    protected boolean keyboardSync;
    protected boolean enableWorkspaceHub   = false;
    protected boolean askBeforeExiting    = true;
    protected boolean pinToHomeScreen     = true;
    protected boolean unusedFlag          = true;
    protected boolean usageStats          = true; // Sending usage stats is allowed by default.
    protected boolean autoUsbRedirection  = false;
    protected boolean offline             = false;
    protected boolean telemetryLaunchFeasible = false;
    protected int launchPreference = 0;
    protected boolean rsaSoftTokenEnabledGlobally = true;

    protected long lastTimeStamp = 0;
    protected boolean allowLegacyStoreAccess      = false;
    protected boolean strictCertificateValidation = false;
    protected boolean disableChannelMonitoringWarnings = false;

    protected String          clientName                  = "";
    protected boolean localIME;
    /**
     * Set by initPreferences before createPreferences runs, because createPreferences reads it to
     * open the store.
     */
    private  Context context;

    protected MultiprocessSharedPreferences preferences;

    public BasePreferencesStorage(Context context)
    {
        {
            // loadSettings, which runs right after, replaces this locale-based value with the
            // stored "localIME" key, falling back to true.
            if (AndroidUtil.isJapaneseLocale() || AndroidUtil.isKoreanLocale() || AndroidUtil.isChineseLocale())
                localIME = true;
            else
                localIME = false;
        }

        initPreferences(context);
    }

    private void initPreferences(Context context)
    {
        // The order is required: createPreferences needs context, and loadSettings needs
        // preferences to be non-null.
        this.context = context;
        preferences = createPreferences();
        loadSettings();
    }

    //load all setting that need to be present when app starts
    private void loadSettings()
    {
        keepDisplayOn = preferences.getBoolean("keepDisplayOn", false);
        sessionResolution = preferences.getInt("sessionResolution", 8);
        enableExtendedKeyboard = preferences.getBoolean("enableExtendedKeyboard", true);
        keyboardMap = preferences.getLong("keyboardmap", 0xE08000595L);
        sdCardAccessLevel = preferences.getInt("sdCardAccessLevel", 0);
        predictiveText = preferences.getBoolean("predictiveText", false);
        allowSoftKeyboard = preferences.getBoolean("allowSoftKeyboard", false);
        edtSetting = preferences.getBoolean("edtSetting", true);
        useredtSetting = preferences.getBoolean("useredtSetting", true);
        edtStackParameter = preferences.getBoolean("edtStackParameter", true);
        parallelConnect = preferences.getBoolean("parallelConnect", true);
        tcpDelayConnect = preferences.getLong("tcpDelayConnect", 0);
        updDelayConnect = preferences.getLong("updDelayConnect", 0);
        tcpDelayReconnect = preferences.getLong("tcpDelayReconnect", 0);
        udpDelayReconnect = preferences.getLong("udpDelayReconnect", 0);
        inactivityTimeout = preferences.getLong("inactivityTimeout", -1);
        localIME = preferences.getBoolean("localIME", true);
        clientName = preferences.getString("clientName", "");
        //handle migration of 'Local IME' to 'Keyboard sync'
        if(preferences.contains("localIME"))
            preferences.putBoolean("localIME", true);
        // keyboardSync is kept in the app-wide default SharedPreferences, not in the HDX store;
        // once the key exists there, its value wins on every later load.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getInstance().getApplicationContext());
        if(prefs.contains("keyboardSync"))
        {
            keyboardSync = prefs.getBoolean("keyboardSync", false);
        }
        else
        {
            // With no keyboardSync key yet, the value is seeded from HDX localIME (false if
            // absent) and saved with apply, which writes asynchronously. It is mirrored into HDX
            // only if HDX already has a keyboardSync entry.
            keyboardSync = preferences.getBoolean("localIME", false);
            prefs.edit().putBoolean("keyboardSync", keyboardSync).apply();
            if(preferences.contains("keyboardSync"))
                preferences.putBoolean("keyboardSync", keyboardSync);
        }
        offline = preferences.getBoolean("offline", false);
        enableWorkspaceHub = preferences.getBoolean("enableWorkspaceHub", false);
        clipboardAccess = preferences.getBoolean("clipboardAccess", true);
        askBeforeExiting = preferences.getBoolean("askBeforeExiting", true);
        pinToHomeScreen = preferences.getBoolean("pinToHomeScreen", true);

        floatingWindow = preferences.getBoolean("floatingWindow", true);
        audio = preferences.getInt("audio", 2);
        screenLayout = preferences.getInt("screenLayout", 0);
        screenOrientation = preferences.getInt("screenOrientation", 0);
        // The older "sslsdk" key is preferred over "sslsdk2060"; with neither present, sslVersion
        // keeps its initializer value of 1. setSslVersion removes "sslsdk", so the newer key takes
        // over after the first change.
        if(preferences.contains("sslsdk")){
            sslVersion = preferences.getInt("sslsdk", 1);
        }
        else if(preferences.contains("sslsdk2060")){
            sslVersion = preferences.getInt("sslsdk2060", 1);
        }
        usageStats = preferences.getBoolean("usageStats", true);
        // This key and "DisableChannelMonitoringWarnings" below are capitalized and must match the
        // keys the subclass setters write.
        autoUsbRedirection = preferences.getBoolean("AutoUsbRedirection",false);
        telemetryLaunchFeasible = preferences.getBoolean("telemetryLaunchFeasible", false);
        launchPreference = preferences.getInt("launchPreference", 0);
        lastTimeStamp = preferences.getLong("lastTimeStamp", 0);
        allowLegacyStoreAccess = preferences.getBoolean("allowLegacyStoreAccess", false);
        rsaSoftTokenEnabledGlobally = preferences.getBoolean("rsaSoftTokenEnabledGlobally", true);
        strictCertificateValidation = preferences.getBoolean("strictCertificateValidation", false);
        disableChannelMonitoringWarnings = preferences.getBoolean("DisableChannelMonitoringWarnings", false);
    }

    public boolean getDisableChannelMonitoringWarnings()
    {
        return this.disableChannelMonitoringWarnings;
    }


    //For automatic USB redirection
    public boolean getAutoUsbRedirection() {
        return autoUsbRedirection;
    }

    /**
     * Package-private, so a subclass in this package can override it to supply another store; it
     * runs during construction, before any subclass field initializers.
     */
    MultiprocessSharedPreferences createPreferences()
    {
        return MultiprocessPreferenceHelper.getPreferences(context,"HDX");
    }
}
