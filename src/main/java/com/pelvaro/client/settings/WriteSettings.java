package com.pelvaro.client.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.client.profilemanager.profileproxy.SettingsProxy;

/**
 * Each setter commits to shared preferences first and updates the cached field only when the
 * commit succeeds, so the cache never holds a value that was not stored.
 */
public class WriteSettings extends SettingsProxy implements Settings {
    public WriteSettings(Context context) {
        super(context);
    }

    /**
     * commit() writes synchronously and reports success, which the setters need; apply() would
     * return nothing.
     */
    private boolean putLong(final String key, final long value) {
        SharedPreferences.Editor editor = m_Prefs.edit();

        editor.putLong(key, value);
        boolean retval = editor.commit();
        return retval;
    }

    private boolean putBoolean(final String key, final boolean value) {
        SharedPreferences.Editor editor = m_Prefs.edit();

        editor.putBoolean(key, value);
        boolean retval = editor.commit();
        return retval;
    }

    private boolean putInt(final String key, final int value) {
        SharedPreferences.Editor editor = m_Prefs.edit();

        editor.putInt(key, value);
        boolean retval = editor.commit();
        return retval;
    }

    /***
     * Update the settings with the current keyboard mapping.
     *
     * @param keyboardMap Keyboard map to set.
     */
    public boolean updateProfileKeyboardMapping(final long keyboardMap) {
        // Returns false if the commit failed, and m_keyboardMap then keeps its old value.
        boolean retval;

        retval = putLong("keyboardmap", keyboardMap);
        if (retval) {
            m_keyboardMap = keyboardMap;
        }

        return retval;
    }

    /***
     * Update the settings with the current value to set whether extended
     * keyboard is enabled or not.
     *
     * @param bExtendedKeyboardEnabled
     *                             Whether extended keyboard is enabled or not.
     */
    public boolean updateProfileKeyboardEnabled(final boolean bExtendedKeyboardEnabled) {
        boolean retval;

        // Writing this key also stops the settings recovery from running again.
        retval = putBoolean("enableExtendedKeyboard", bExtendedKeyboardEnabled);
        if (retval) {
            m_bExtendedKeyboard = bExtendedKeyboardEnabled;
        }

        return retval;
    }

    /***
     * Update the settings with the current value to set whether the
     * screen is to remain on indefinitely or not.
     *
     * @param checked Whether the screen is to remain on or not.
     */
    public void setKeepDisplayOn(boolean checked) {
        if (putBoolean("keepDisplayOn", checked)) {
            m_bKeepScreenOn = checked;
        }
    }

    /***
     * Update the settings with the current value to set whether the
     * local, native, console keyboard is to be used instead of the native,
     * LSD-rendered keyboard.
     *
     * @param checked
     *                Whether to use the local IME instead of the LSD-rendered
     *                one.
     */
    public void setLocalIME(boolean checked) {
        if (putBoolean("localIME", checked)) {
            m_bLocalIME = checked;
        }
    }

    /***
     * Update the settings with the current value set to use the
     * extended PredictiveInputService for text input
     *
     * @param checked
     *                Whether to use the extended PredictiveInputService for text
     *                input
     */
    public void setPredictiveText(boolean checked) {
        if (putBoolean("predictiveText", checked)) {
            m_bPredictiveText = checked;
        }
    }

    /***
     * Update the settings with the current value to set what sort of
     * screen orientation is to be used.
     *
     * @param setting
     *                Screen orientation setting to use.
     */
    public void setScreenOrientationSetting(int setting) {
        if (putInt("screenOrientation", setting)) {
            m_screenOrientation = setting;
        }
    }

    /***
     * Update the settings with the current value to set what session
     * resolution is to be used.
     *
     * @param setting
     *                Session resolution setting to use.
     */
    public void setSessionResolution(int setting) {
        if (putInt("sessionResolution", setting)) {
            m_sessionResolution = setting;
        }
    }

    /***
     * Update the settings with the current value set to ask before
     * exiting the application or not.
     *
     * @param bAsk
     *            Whether to ask before exiting or not.
     */
    public void setAskBeforeExiting(boolean bAsk) {
        if (putBoolean("askBeforeExiting", bAsk)) {
            m_bAskBeforeExit = bAsk;
        }
    }

    /***
     * Update the settings with the current value to set whether the
     * server certificates are to be strictly validated or not.
     *
     * @param serverCertValidation
     *                             boolean indicating whether strict certificate validation
     *                             is on.
     */
    public void setStrictCertificateValidationEnabled(final boolean serverCertValidation) {
        if (putBoolean("strictCertificateValidation",
                serverCertValidation)) {
            m_serverCertificateValidation = serverCertValidation;
        }
    }

    /***
     * Update the settings with the current value set to enable or
     * disable the user accessing the clipboard.
     *
     * @param bEnable
     *            Whether to enable clipboard access.
     */
    public void setClipboardAccess(boolean bEnable) {
        if (putBoolean("clipboardAccess", bEnable)) {
            m_bClipboard = bEnable;
        }
    }

    /**
     * Sets EDT
     */
    public void setEDTSetting(boolean bEnable) {
        // No cached field is updated here, and the commit result is dropped.
        putBoolean("edtSetting", bEnable);
    }

    /***
     * Update the settings with the current value set according to the
     * desired level of audio required.
     *
     * @param setting
     *                Audio level setting
     */
    public void setAudioLevel(int setting) {
        if (putInt("audio", setting)) {
            m_audioSetting = setting;
        }
    }

    /****
     * Update the settings with the version of sslsdk TLS protocol
     * to use.
     *
     * @param setting
     *                TLS protocol setting
     */
    public void setSSLSDKProtocol(int setting) {
        // On a failed commit the getter below keeps returning the previous protocol value.
        if (putInt("sslsdk", setting)) {
            m_sslsdktlsv = setting;
        }
    }

    /****
     * Get function for TLS protocol for sslsdk
     *
     * @return
     *                TLS protocol setting
     */
    public int getSSLSDKSettingsTlsv() {

        // Returns the cached value, which reflects only what this instance last wrote successfully
        // or what the proxy loaded.
        return m_sslsdktlsv;

    }

    /***
     * Update the settings with the current value set according to the
     * desired level of SD Card access.
     *
     * @param setting
     *                SD Card access level setting
     */
    public void setSdCardAccessLevel(int setting) {
        if (putInt("sdCardAccessLevel", setting)) {
            m_sdCardAccessLevel = setting;
        }
    }
}
