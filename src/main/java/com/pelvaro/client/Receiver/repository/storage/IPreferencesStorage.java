/*
 * Extends Settings with paired getters and setters for receiver preferences, such as input method,
 * session resolution, display, orientation, storage access level, clipboard, predictive text,
 * audio, exit prompts, TLS protocol and certificate checks, plus keyboard profile updates that
 * report a boolean result.
 */
package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.client.settings.Settings;

public interface IPreferencesStorage extends Settings {
    boolean getRsaSoftTokenGloballyEnabled();

    boolean updateRsaSoftTokenGloballyEnabled(boolean isPushAdminEnabled);

    void setLocalIME(boolean localIME);

    void setSessionResolution(int resolutionID);

    void setKeepDisplayOn(boolean enabled);

    void setScreenOrientationSetting(int rgVal);

    void setWorkspaceHubSetting(boolean wsHubCheck);

    void setSdCardAccessLevel(int level);

    int getSdCardAccessLevel();

    void setEdt(boolean enabled);

    void setEdtStackParameters(boolean enabled);

    void setClipboardAccess(boolean enabled);

    void setPredictiveText(boolean enabled);

    void setAudioLevel(int value);

    void setAskBeforeExiting(boolean enabled);

    void setAllowLegacyStoreAccess(boolean enabled);

    /**
     * Takes the TLS protocol choice as an int; the int getter in this interface is
     * getSSLSDKSettingsTlsv rather than a getter named after this setter.
     */
    void setSSLSDKProtocol(int chkTlsVersion);

    void setStrictCertificateValidationEnabled(boolean checked);

    boolean getEdt();

    boolean getEdtStackParameters();

    boolean getLocalIME();

    int getSessionResolution();

    boolean getKeepDisplayOn();

    int getScreenOrientationSetting();

    boolean getWorkspaceHubSetting();

    int getSSLSDKSettingsTlsv();

    boolean getClipboardAccess();

    boolean getPredictiveText();

    int getAudioLevel();

    boolean getAskBeforeExiting();

    boolean getStrictCertificateValidation();

    /**
     * Takes a boolean even though its parameter is named keyboardMapValue; the long mapping value
     * goes through updateProfileKeyboardMapping and is read back by getKeyboardMap.
     */
    boolean updateProfileKeyboardEnabled(boolean keyboardMapValue);

    boolean updateProfileKeyboardMapping(long keyboardMapValue);

    long getKeyboardMap();

    boolean getExtendedKeyboard();

    boolean getAllowLegacyStoreAccess();

    /**
     * getUserEdt and setUserEdt form a pair separate from getEdt and setEdt, so each pair is read
     * and written on its own.
     */
    boolean getUserEdt();

    void setUserEdt(boolean enabled);
}
