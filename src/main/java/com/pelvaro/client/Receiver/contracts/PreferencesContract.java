package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.presenters.BasePresenter;
import com.pelvaro.client.Receiver.ui.BaseView;

/**
 * Contract for the preferences screen, with one enum per setting kind.
 */
public interface PreferencesContract {


    /**
     * Each constant selects a setting; those with a matching enum below take their values from it.
     */
    public enum SettingType {
        DisplaySetting,
        OrientationSetting,
        AudioSetting,
        SSLSdkSetting,
        SDCardSetting,
        ClipboardSetting,
        IMESetting,
        PredTextSetting,
        EDTSetting,
        UserEDTSetting,
        EDTStackParameters,
        KeepDisplayOn,
        AskBeforeExiting,
        ShowExtendedKeyboard,
        ExtendedKeyboardMap,
        RsaSoftTokenGloballyEnabledSetting,
        StrictCertificateValidation,
        AllowLegacyStoreAccess,
        WorkspaceHubSetting,
        AllowSoftKeyboardSetting,
        AutoUsbRedirection,
        DisableChannelMonitoringWarnings,
        FloatingWindow,
        InputModeSetting,
        KeyboardSyncSetting,
        LAUNCH_PREFERENCE,
        LayoutSetting,
        OFFLINE,
        PinToHomeScreen,
        TELEMETRY_LAUNCH_FEASIBLE,
        UsageStats,
        clientName,
        inactivityTimeoutSetting,
        parallelConnect,
        tcpConnectDelaySetting,
        tcpReConnectDelaySetting,
        udpConnectDelaySetting,
        udpReConnectDelaySetting,
    }

    public enum DisplaySetting {
        RESOLUTION_FROM_SERVER,
        RESOLUTION_FIT_TO_SCREEN,
        RESOLUTION_0_5_X,
        RESOLUTION_FOR_METRO_APPS,
        MATCH_CLIENT_DPI,
    }

    public enum LayoutSetting {
        LAYOUT_AUTO,
        LAYOUT_DEVICE_AT_BOTTOM,
        LAYOUT_DEVICE_AT_RIGHT,
        LAYOUT_DEVICE_AT_LEFT,
    }

    public enum InputModeSetting {
        UNICODE,
        SCAN_CODE,
    }

    public enum LaunchPreferenceSetting {
    }

    public enum OrientationSetting {
        ORIENTATION_AUTO,
        ORIENTATION_LANDSCAPE,
        ORIENTATION_PORTRAIT,
    }

    public enum AudioSetting {
        AUDIO_DISABLED,
        AUDIO_ENABLE_PLAYBACK_ONLY,
        AUDIO_ENABLE_ALL,
    }

    public enum SSLSdkSetting {
        SSLSDK_TLSV_DEFAULT,
        SSLSDK_TLSV_TLS11,
        SSLSDK_TLSV_TLS12,
        SSLSDK_TLSV_NETSCALER_COMPATIBILITY_MODE,
        SSLSDK_TLSV_TLS13,
    }

    public enum SDCardSetting {
        SDCARD_ACCESS_LEVEL_NONE,
        SDCARD_ACCESS_LEVEL_READONLY,
        SDCARD_ACCESS_LEVEL_FULL,
        SDCARD_ACCESS_LEVEL_ASK_EACH_TIME,
    }

    /**
     * Used for settings that hold a true or false value as an enum rather than a boolean.
     */
    public enum DefaultBoolean {
        True,
        False,
    }

    /**
     * This interface has methods pertaining to Bucket of View/Activity
     */
    interface View extends BaseView<Presenter> {

        <T extends Enum<T>> T getUpdatedSetting(SettingType settingType);

    }

    /**
     * This interface has methods pertaining to Bucket of Presenter
     */
    interface Presenter extends BasePresenter {

        <T extends Enum<T>> void setStoredSetting(SettingType type, Enum<T> setting);

        /**
         * The View reads current values through getUpdatedSetting, which returns whichever enum
         * type the caller's T names.
         */
        void updateSettings();

        /**
         * Stored settings are returned as an int rather than the enum itself.
         */
        int getStoredSetting(SettingType settingType);

        /**
         * The boolean result reports whether the value was stored.
         */
        boolean setLongValue(SettingType setting_type, long value);

        long getLongValue(SettingType setting_type);

        void migrateSettings();

    }
}
