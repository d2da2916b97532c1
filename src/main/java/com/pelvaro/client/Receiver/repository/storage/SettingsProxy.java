/*
 * Loads session, display, keyboard, input, audio, clipboard, SD card, certificate and store access
 * settings from the "HDX" shared preferences into fields, and exposes each through a getter.
 * Building the object takes one snapshot, and the getters return that snapshot until refresh reads
 * the preferences again. The no-argument constructor uses the current activity from
 * ActivitiesManager as its context; the other takes a context directly.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.client.ActivitiesManager;
import com.pelvaro.client.Platform;

/**
 * Settings Proxy
 * Reads the HDX settings from the shared preferences.
 */

public class SettingsProxy {
    /**
     * Setting enabling RSA Soft Tokens for all stores
     */
    public static final String SETTING_RSA_SOFT_TOKEN_ENABLED = "rsaSoftTokenEnabledGlobally";

    /**
     * Setting enabling old stores in MDM
     */
    public static final String SETTING_ALLOW_LEGACY_STORE_ACCESS = "allowLegacyStoreAccess";
    /**
     * Shared settings
     */
    protected SharedPreferences m_Prefs;
    /**
     * Each field default equals the fallback internal_refresh passes for the same key, so an
     * absent key leaves the value as initialized; changing one default needs the matching change
     * in the other place.
     */
    protected int m_sessionResolution = 1;
    protected int m_sdCardAccessLevel = 0;
    protected boolean m_bKeepScreenOn;
    protected int m_screenOrientation = 0;
    protected int m_audioSetting = 1;
    protected boolean m_bClipboard = true;
    protected boolean m_bExtendedKeyboard = true;
    protected long m_keyboardMap = 60263761301L;
    protected boolean m_bPredictiveText = false;
    protected boolean m_bEdtSetting = true;
    protected boolean m_bUserEdtSetting = true;
    protected boolean m_bEdtStackParameters = false;
    /**
     * Language-dependent default, true when Platform reports Japanese, Korean or Chinese; the same
     * expression is the localIME fallback in internal_refresh.
     */
    protected boolean m_bLocalIME = Platform.isJapanese() || Platform.isKorean() || Platform.isChinese();
    protected boolean m_bEnableWorkspaceHub = false;
    protected boolean m_bAskBeforeExit = true;
    protected int m_sslsdktlsv = 2;
    protected boolean m_bRsaTokenGloballyEnabled = true;
    protected boolean m_serverCertificateValidation = false;
    protected boolean m_allowLegacyStoreAccess = false;
    /**
     * Kept so refresh can look the preferences up again from the same context.
     */
    private Context c;

    public SettingsProxy() {
        // Needs a current activity: if getCurrentActivity returns null, construct calls
        // getSharedPreferences on null and throws a NullPointerException.
        Activity act = ActivitiesManager.getInstance().getCurrentActivity();
        construct(act);
    }

    public SettingsProxy(Context c) {
        construct(c);
    }

    private void construct(Context c) {
        this.c = c;
        // MODE_MULTI_PROCESS makes this lookup check the file on disk again, so values written by
        // another process are picked up.
        m_Prefs = c.getSharedPreferences("HDX", Context.MODE_MULTI_PROCESS);
        internal_refresh();
    }

    public void refresh() {
        // Fetches the preferences object again instead of reusing m_Prefs, so the multi-process
        // reload check runs before the fields are re-read.
        m_Prefs = c.getSharedPreferences("HDX", Context.MODE_MULTI_PROCESS);
        internal_refresh();
    }

    private void internal_refresh() {
        // Overwrites every cached field; each getter call returns its fallback when the key is
        // missing, and a key stored with a different type makes SharedPreferences throw
        // ClassCastException.
        m_bKeepScreenOn = m_Prefs.getBoolean("keepDisplayOn", false);
        m_sessionResolution = m_Prefs.getInt("sessionResolution", 1);
        m_bExtendedKeyboard = m_Prefs.getBoolean("enableExtendedKeyboard", true);
        m_keyboardMap = m_Prefs.getLong("keyboardmap", 60263761301L);
        m_sdCardAccessLevel = m_Prefs.getInt("sdCardAccessLevel", 0);
        m_bPredictiveText = m_Prefs.getBoolean("predictiveText", false);
        m_bEdtSetting = m_Prefs.getBoolean("edtSetting", true);
        m_bUserEdtSetting = m_Prefs.getBoolean("useredtSetting", true);
        m_bEdtStackParameters = m_Prefs.getBoolean("edtStackParameter", false);
        m_bLocalIME = m_Prefs.getBoolean("localIME",
                Platform.isJapanese() || Platform.isKorean() || Platform.isChinese());
        m_bEnableWorkspaceHub = m_Prefs.getBoolean("enableWorkspaceHub", false);
        m_bClipboard = m_Prefs.getBoolean("clipboardAccess", true);
        m_bAskBeforeExit = m_Prefs.getBoolean("askBeforeExiting", true);
        m_audioSetting = m_Prefs.getInt("audio", 1);
        m_screenOrientation = m_Prefs.getInt("screenOrientation", 0);
        m_sslsdktlsv = m_Prefs.getInt("sslsdk",
                2);
        // The public key constants let other code write exactly the keys read here.
        m_bRsaTokenGloballyEnabled = m_Prefs.getBoolean(SETTING_RSA_SOFT_TOKEN_ENABLED, true);
        m_serverCertificateValidation = m_Prefs.getBoolean("strictCertificateValidation", false);
        m_allowLegacyStoreAccess = m_Prefs.getBoolean(SettingsProxy.SETTING_ALLOW_LEGACY_STORE_ACCESS, false);
    }

    public long getExtendedKeyboardMap() {
        // Like every getter here, returns the value cached at the last construct or refresh, not a
        // live read.
        return m_keyboardMap;
    }

    public boolean isExtendedKeyboardEnabled() {
        return m_bExtendedKeyboard;
    }

    public int getSessionResolution() {
        return m_sessionResolution;
    }

    public boolean isKeepScreenOn() {
        return m_bKeepScreenOn;
    }

    public int getScreenOrientation() {
        return m_screenOrientation;
    }

    public int getSDCardAccessLevel() {
        return m_sdCardAccessLevel;
    }

    public boolean askBeforeExiting() {
        return m_bAskBeforeExit;
    }

    public int getAudioSetting() {
        return m_audioSetting;
    }

    public int getSSLSDLTlsvSetting() {
        return m_sslsdktlsv;
    }

    public boolean getClipboardAccessSetting() {
        return m_bClipboard;
    }

    public boolean getLocalIME() {
        return m_bLocalIME;
    }

    public boolean getWorkspaceHubSetting() {
        return m_bEnableWorkspaceHub;
    }

    public boolean getPredictiveText() {
        return m_bPredictiveText;
    }

    public boolean getEdtSetting() {
        return m_bEdtSetting;
    }

    public boolean getUserEdtSetting() {
        return m_bUserEdtSetting;
    }

    public boolean getEdtStackParameters() {
        return m_bEdtStackParameters;
    }

    public boolean getServerCertificateValidation() {
        // False unless strictCertificateValidation has been stored as true.
        return m_serverCertificateValidation;
    }

    public boolean getAllowLegacyStoreAccess() {
        // False unless the allowLegacyStoreAccess key has been stored as true.
        return m_allowLegacyStoreAccess;
    }

}
