/*
 * Declares getters and setters for client preferences, grouped by type. Boolean switches cover
 * keyboard, clipboard, EDT, certificate validation, telemetry and display options. Int selections
 * cover audio, SSL version, orientation, layout, input mode and SD card access, and long values
 * cover connect and reconnect delays and the inactivity timeout. The client name is the only
 * String. Most setters return void, but setExtendedKeyboardEnabled, setRsaSoftTokenEnabledGlobally
 * and setKeyboardMap return a boolean.
 */
package com.pelvaro.client.Receiver.repository.storage;

public interface SettingsStorage {
    void setPredictiveText(boolean value);

    int getLaunchPreference();

    int getSslVersion();

    void setUsageStats(boolean value);

    void setKeyboardSync(boolean value);

    boolean isAllowLegacyStoreAccess();

    boolean isWorkspaceHubEnabled();

    void setEdtSetting(boolean value);

    void setClientName(String value);

    void setUserEdtSetting(boolean value);

    boolean isStrictCertificateValidation();

    long getKeyboardMap();

    void setClipboardAccess(boolean value);

    long getTcpDelayReconnect();

    int getSessionResolution();

    boolean setExtendedKeyboardEnabled(boolean value);

    /**
     * No matching getter is declared in this interface.
     */
    boolean setRsaSoftTokenEnabledGlobally(boolean value);

    void setTelemetryLaunchFeasible(boolean value);

    void setEdtStackParameter(boolean value);

    int getScreenOrientation();

    void setAllowLegacyStoreAccess(boolean value);

    long getTcpDelayConnect();

    void setLocalIME(boolean value);

    boolean isExtendedKeyboardEnabled();

    boolean isEdtSetting();

    void setWorkspaceHubEnabled(boolean value);

    void setParallelConnect(boolean value);

    void setScreenLayout(int value);

    boolean isFloatingWindow();

    boolean isKeepDisplayOn();

    void setAskBeforeExiting(boolean value);

    boolean isClipboardAccess();

    void setStrictCertificateValidation(boolean value);

    boolean isKeyboardSync();

    boolean isEdtStackParameter();

    void setSslVersion(int value);

    boolean isPinToHomeScreen();

    boolean setKeyboardMap(long value);

    long getUdpDelayReconnect();

    void setTcpDelayConnect(long value);

    void setPinToHomeScreen(boolean value);

    boolean isParallelConnect();

    boolean isPredictiveText();

    void setDisableChannelMonitoringWarnings(boolean value);

    void setScreenOrientation(int value);

    void setFloatingWindow(boolean value);

    /**
     * Paired with setUpdDelayConnect under that exact spelling, separate from the Udp-named
     * reconnect pair.
     */
    long getUpdDelayConnect();

    void setInputMode(int value);

    boolean isUsageStats();

    boolean isTelemetryLaunchFeasible();

    boolean isAskBeforeExiting();

    void setAudio(int value);

    boolean isOffline();

    long getInactivityTimeout();

    void setUdpDelayReconnect(long value);

    void setSessionResolution(int value);

    int getInputMode();

    void setLaunchPreference(int value);

    boolean isUserEdtSetting();

    boolean isAllowSoftKeyboard();

    void setAllowSoftKeyboard(boolean value);

    boolean isLocalIME();

    int getSdCardAccessLevel();

    String getClientName();

    void setKeepDisplayOn(boolean value);

    void setTcpDelayReconnect(long value);

    int getAudio();

    void setOffline(boolean value);

    void setSdCardAccessLevel(int value);

    void setUpdDelayConnect(long value);

    /**
     * Uses a get prefix, as getAutoUsbRedirection does, where the other boolean getters use is.
     */
    boolean getDisableChannelMonitoringWarnings();

    void setAutoUsbRedirection(boolean value);

    boolean getAutoUsbRedirection();

    void setInactivityTimeout(long value);

    int getScreenLayout();
}
