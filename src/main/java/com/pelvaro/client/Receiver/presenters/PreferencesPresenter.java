/*
 * Converts between PreferencesContract enums and the values PreferencesStorage keeps, and forwards
 * policy-key calls to PreferencesService. setEnumSetting switches on the SettingType, casts the
 * value to that setting's enum, and stores a small int code, a boolean (true only for
 * DefaultBoolean.True) or an ordinal. setLongSetting and setStringSetting store their values
 * unchanged. The getters read the same storage entries back, turning booleans into 1 or 0 and
 * returning -1 or an empty string for types they do not handle. clearPreferences writes its
 * defaults through these setters, so the defaults follow the same encoding.
 */
package com.pelvaro.client.Receiver.presenters;

import android.content.Context;

import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.Receiver.contracts.PreferencesContract.AudioSetting;
import com.pelvaro.client.Receiver.contracts.PreferencesContract.DefaultBoolean;
import com.pelvaro.client.Receiver.contracts.PreferencesContract.DisplaySetting;
import com.pelvaro.client.Receiver.contracts.PreferencesContract.InputModeSetting;
import com.pelvaro.client.Receiver.contracts.PreferencesContract.LaunchPreferenceSetting;
import com.pelvaro.client.Receiver.contracts.PreferencesContract.LayoutSetting;
import com.pelvaro.client.Receiver.contracts.PreferencesContract.OrientationSetting;
import com.pelvaro.client.Receiver.contracts.PreferencesContract.SDCardSetting;
import com.pelvaro.client.Receiver.contracts.PreferencesContract.SSLSdkSetting;
import com.pelvaro.client.Receiver.contracts.PreferencesContract.SettingType;
import com.pelvaro.client.Receiver.contracts.PreferencesStore;
import com.pelvaro.client.Receiver.repository.storage.PreferencesStorage;
import com.pelvaro.client.Receiver.util.autoconfig.PreferencesService;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;

import resources.ResourceIds;

import flags.FeatureFlags;

import java.util.function.Consumer;

/**
 * Turns preference enums into the int or boolean codes PreferencesStorage holds, and reads them
 * back as ints.
 */
public class PreferencesPresenter implements PreferencesStore {
    /**
     * Built from the Context in the constructor, so each presenter has its own PreferencesStorage.
     * Being protected, a subclass can swap it for another storage.
     */
    protected PreferencesStorage storage;
    /**
     * Used only by observePreferences and markPreferenceAsModified; none of the setters or getters
     * touch it.
     */
    private final PreferencesService preferencesService;

    public PreferencesPresenter(Context context, PreferencesService preferencesService) {
        this.storage = new PreferencesStorage(context);
        this.preferencesService = preferencesService;
    }

    @Override
    public void setEnumSetting(PreferencesContract.SettingType setting, Enum value)
    {
        switch(setting)
        {
            case DisplaySetting:
                PreferencesContract.DisplaySetting displaySetting = (PreferencesContract.DisplaySetting)value;
                // Any display value without a case below is stored as 0. For example,
                // RESOLUTION_FIT_TO_SCREEN is stored as 1, and getIntSetting(DisplaySetting) then
                // returns 1, not the enum.
                int setDisplaySetting = 0;

                switch(displaySetting)
                {
                    case RESOLUTION_FIT_TO_SCREEN :
                        setDisplaySetting = 1;
                        break;

                    case RESOLUTION_0_5_X :
                        setDisplaySetting = 6;
                        break;

                    case RESOLUTION_FOR_METRO_APPS :
                        setDisplaySetting = 7;
                        break;

                    case MATCH_CLIENT_DPI :
                        setDisplaySetting = 8;
                        break;
                }
                storage.setSessionResolution(setDisplaySetting);
                break;

            case LayoutSetting:
                PreferencesContract.LayoutSetting layoutSetting = (PreferencesContract.LayoutSetting)value;
                // RIGHT is 1, LEFT is 2 and BOTTOM is 3. Any other value, including the
                // LAYOUT_AUTO written by clearPreferences, is stored as 0.
                int setLayoutSetting = 0;

                switch(layoutSetting)
                {
                    case LAYOUT_DEVICE_AT_BOTTOM :
                        setLayoutSetting = 3;
                        break;

                    case LAYOUT_DEVICE_AT_RIGHT :
                        setLayoutSetting = 1;
                        break;

                    case LAYOUT_DEVICE_AT_LEFT :
                        setLayoutSetting = 2;
                        break;
                }
                storage.setScreenLayout(setLayoutSetting);
                break;
            case OrientationSetting:
                PreferencesContract.OrientationSetting orientationSetting = (PreferencesContract.OrientationSetting)value;
                // PORTRAIT is 1 and LANDSCAPE is 2. ORIENTATION_AUTO, which clearPreferences uses,
                // has no case and is stored as 0.
                int setOrientationSetting = 0;

                switch(orientationSetting)
                {
                    case ORIENTATION_LANDSCAPE :
                        setOrientationSetting = 2;
                        break;
                    case ORIENTATION_PORTRAIT :
                        setOrientationSetting = 1;
                        break;
                }
                storage.setScreenOrientation(setOrientationSetting);
                break;
            case AudioSetting:
                PreferencesContract.AudioSetting audioSetting = (PreferencesContract.AudioSetting)value;
                // The default is 2 here, not 0. Only AUDIO_DISABLED lowers it to 0, so
                // AUDIO_ENABLE_ALL and any other audio value are stored as 2.
                int setAudioSetting = 2;

                switch(audioSetting)
                {
                    case AUDIO_DISABLED:
                        setAudioSetting = 0;
                        break;
                }
                storage.setAudio(setAudioSetting);
                break;
            case ClipboardSetting:
                PreferencesContract.DefaultBoolean defaultSetting = (PreferencesContract.DefaultBoolean)value;
                // Only DefaultBoolean.True gives true; every other DefaultBoolean constant is
                // stored as false. The boolean cases below follow this same rule.
                storage.setClipboardAccess(defaultSetting == PreferencesContract.DefaultBoolean.True ? true : false);
                break;
            case IMESetting:
                PreferencesContract.DefaultBoolean imeSetting = (PreferencesContract.DefaultBoolean)value;
                storage.setLocalIME(imeSetting == PreferencesContract.DefaultBoolean.True ? true : false);
                break;
            case KeyboardSyncSetting:
                PreferencesContract.DefaultBoolean keyboardSetting = (PreferencesContract.DefaultBoolean)value;
                storage.setKeyboardSync(keyboardSetting == PreferencesContract.DefaultBoolean.True ? true : false);
                break;

            case WorkspaceHubSetting:
                PreferencesContract.DefaultBoolean workspaceHub = (PreferencesContract.DefaultBoolean)value;
                storage.setWorkspaceHubEnabled(workspaceHub == PreferencesContract.DefaultBoolean.True ? true : false);
                break;
            case PredTextSetting:
                PreferencesContract.DefaultBoolean predText = (PreferencesContract.DefaultBoolean)value;
                storage.setPredictiveText(predText == PreferencesContract.DefaultBoolean.True ? true : false);
                break;
            case AllowSoftKeyboardSetting:
                PreferencesContract.DefaultBoolean allowSoftKeyboard = (PreferencesContract.DefaultBoolean)value;
                storage.setAllowSoftKeyboard(allowSoftKeyboard == PreferencesContract.DefaultBoolean.True ? true : false);
                break;
            case InputModeSetting:
                PreferencesContract.InputModeSetting inputSetting = (PreferencesContract.InputModeSetting)value;
                // SCAN_CODE is the only value stored as 1. UNICODE, the default from
                // clearPreferences, and any other mode are stored as 0.
                int setInputSetting = 0;

                switch(inputSetting)
                {
                    case SCAN_CODE:
                        setInputSetting = 1;
                        break;
                }
                storage.setInputMode(setInputSetting);
                break;
            case SSLSdkSetting:
                PreferencesContract.SSLSdkSetting sslSdkSetting = (PreferencesContract.SSLSdkSetting)value;
                // The stored int is whatever AndroidUtil.getSslSdkProtocolFlags returns for the
                // setting. getIntSetting returns those flags, not the enum.
                int sslSdkProtocol = AndroidUtil.getSslSdkProtocolFlags(sslSdkSetting);
                storage.setSslVersion(sslSdkProtocol);
                break;
            case SDCardSetting:
                PreferencesContract.SDCardSetting sdCardSetting = (PreferencesContract.SDCardSetting)value;
                // FULL is 1, READONLY is 2 and ASK_EACH_TIME is 3. SDCARD_ACCESS_LEVEL_NONE has no
                // case and is stored as 0.
                int setSdCardSetting = 0;
                switch(sdCardSetting)
                {
                    case SDCARD_ACCESS_LEVEL_FULL:
                        setSdCardSetting = 1;
                        break;

                    case SDCARD_ACCESS_LEVEL_READONLY:
                        setSdCardSetting = 2;
                        break;

                    case SDCARD_ACCESS_LEVEL_ASK_EACH_TIME:
                        setSdCardSetting = 3;
                        break;
                }
                storage.setSdCardAccessLevel(setSdCardSetting);
                break;
            case EDTSetting:
                PreferencesContract.DefaultBoolean edtSetting = (PreferencesContract.DefaultBoolean)value;
                storage.setEdtSetting(edtSetting == PreferencesContract.DefaultBoolean.True ? true : false);
                break;
            case UserEDTSetting:
                PreferencesContract.DefaultBoolean userEdtSetting = (PreferencesContract.DefaultBoolean)value;
                storage.setUserEdtSetting(userEdtSetting == PreferencesContract.DefaultBoolean.True ? true : false);
                break;
            case EDTStackParameters:
                PreferencesContract.DefaultBoolean edtStackParamSetting = (PreferencesContract.DefaultBoolean)value;
                storage.setEdtStackParameter(edtStackParamSetting == PreferencesContract.DefaultBoolean.True ? true : false);
                break;
            case parallelConnect:
                PreferencesContract.DefaultBoolean parallelConnect =  (PreferencesContract.DefaultBoolean)value;
                storage.setParallelConnect(parallelConnect == PreferencesContract.DefaultBoolean.True ? true : false);
                break;
            case AskBeforeExiting:
                PreferencesContract.DefaultBoolean askBeforeExiting = (PreferencesContract.DefaultBoolean)value;
                storage.setAskBeforeExiting(askBeforeExiting == PreferencesContract.DefaultBoolean.True ? true : false);
                break;
            case KeepDisplayOn:
                PreferencesContract.DefaultBoolean keepDisplayOn = (PreferencesContract.DefaultBoolean)value;
                storage.setKeepDisplayOn(keepDisplayOn == PreferencesContract.DefaultBoolean.True ? true : false);
                break;
            case FloatingWindow:
                PreferencesContract.DefaultBoolean floatingWindow = (PreferencesContract.DefaultBoolean)value;
                storage.setFloatingWindow(floatingWindow == PreferencesContract.DefaultBoolean.True ? true : false);
                break;
            case PinToHomeScreen:
                PreferencesContract.DefaultBoolean pinToHomeScreen = (PreferencesContract.DefaultBoolean)value;
                storage.setPinToHomeScreen(pinToHomeScreen == PreferencesContract.DefaultBoolean.True ? true : false);
                break;
            case ShowExtendedKeyboard:
                PreferencesContract.DefaultBoolean showExtendedKeyboard = (PreferencesContract.DefaultBoolean)value;
                storage.setExtendedKeyboardEnabled(showExtendedKeyboard == PreferencesContract.DefaultBoolean.True ? true : false);
                break;
            case RsaSoftTokenGloballyEnabledSetting:
                PreferencesContract.DefaultBoolean rsaSoftTokenEnabled = (PreferencesContract.DefaultBoolean)value;
                storage.setRsaSoftTokenEnabledGlobally(rsaSoftTokenEnabled == PreferencesContract.DefaultBoolean.True ? true : false);
                break;
            case StrictCertificateValidation:
                PreferencesContract.DefaultBoolean strictCertificate = (PreferencesContract.DefaultBoolean)value;
                storage.setStrictCertificateValidation(strictCertificate == PreferencesContract.DefaultBoolean.True ? true : false);
                break;
            case AllowLegacyStoreAccess:
                PreferencesContract.DefaultBoolean allowLegacy = (PreferencesContract.DefaultBoolean)value;
                storage.setAllowLegacyStoreAccess(allowLegacy == PreferencesContract.DefaultBoolean.True ? true : false);
                break;
            case UsageStats:
                PreferencesContract.DefaultBoolean usageStats = (PreferencesContract.DefaultBoolean)value;
                storage.setUsageStats(usageStats == PreferencesContract.DefaultBoolean.True ? true : false);
                break;
            case AutoUsbRedirection:
                // These settings compare with equals instead of casting, so any enum type is
                // accepted and anything other than DefaultBoolean.True is stored as false. A null
                // value still throws a NullPointerException on the equals call.
                boolean autoUsbRedirection = value.equals(PreferencesContract.DefaultBoolean.True);
                storage.setAutoUsbRedirection(autoUsbRedirection);
                break;
            case DisableChannelMonitoringWarnings:
                boolean disableChannelMonitoringWarnings = value.equals(PreferencesContract.DefaultBoolean.True);
                storage.setDisableChannelMonitoringWarnings(disableChannelMonitoringWarnings);
                break;
            case OFFLINE:
                boolean offline = value.equals(PreferencesContract.DefaultBoolean.True);
                storage.setOffline(offline);
                break;
            case TELEMETRY_LAUNCH_FEASIBLE:
                boolean launchFeasible = value.equals(PreferencesContract.DefaultBoolean.True);
                storage.setTelemetryLaunchFeasible(launchFeasible);
                break;
            case LAUNCH_PREFERENCE:
                PreferencesContract.LaunchPreferenceSetting launchPreference = (PreferencesContract.LaunchPreferenceSetting)value;
                // The ordinal is stored, so reordering or inserting LaunchPreferenceSetting
                // constants changes what values already in storage mean.
                storage.setLaunchPreference(launchPreference.ordinal());
                break;
        }
    }

    @Override
    public void setStringSetting(PreferencesContract.SettingType setting, String value)
    {
        // clientName is the only string setting; any other type is ignored and nothing is stored.
        if(setting == PreferencesContract.SettingType.clientName)
        {
            storage.setClientName(value);
        }
    }

    @Override
    public void setLongSetting(PreferencesContract.SettingType setting, long value)
    {
        // Long values go to storage unchanged, with no range check. Types without a case fall to
        // the empty default and store nothing.
        switch(setting)
        {
            case ExtendedKeyboardMap:
                storage.setKeyboardMap(value);
                break;

            case tcpConnectDelaySetting:
                storage.setTcpDelayConnect(value);
                break;

            case udpConnectDelaySetting:
                storage.setUpdDelayConnect(value);
                break;

            case tcpReConnectDelaySetting:
                storage.setTcpDelayReconnect(value);
                break;

            case udpReConnectDelaySetting:
                storage.setUdpDelayReconnect(value);
                break;

            case inactivityTimeoutSetting:
                storage.setInactivityTimeout(value);
                break;

            default:
        }
    }

    @Override
    public void clearPreferences() {
        // Defaults are written one by one through the public setters, so each goes through the
        // same encoding as a user change. The display default depends on the feature flag at the
        // time of the call. Settings not written here, such as OFFLINE or LAUNCH_PREFERENCE, keep
        // their stored values.
        setEnumSetting(PreferencesContract.SettingType.DisplaySetting,  FeatureFlags.getInstance().isEnabled(ResourceIds.matchClientDpiFlag) ? PreferencesContract.DisplaySetting.MATCH_CLIENT_DPI : PreferencesContract.DisplaySetting.RESOLUTION_FIT_TO_SCREEN);
        setEnumSetting(PreferencesContract.SettingType.LayoutSetting,  PreferencesContract.LayoutSetting.LAYOUT_AUTO);
        setEnumSetting(PreferencesContract.SettingType.PredTextSetting,  PreferencesContract.DefaultBoolean.False);
        setEnumSetting(PreferencesContract.SettingType.AllowSoftKeyboardSetting,  PreferencesContract.DefaultBoolean.False);
        setEnumSetting(PreferencesContract.SettingType.ShowExtendedKeyboard,  PreferencesContract.DefaultBoolean.True);
        setLongSetting(PreferencesContract.SettingType.ExtendedKeyboardMap,  60263761301L);
        setEnumSetting(PreferencesContract.SettingType.IMESetting,  PreferencesContract.DefaultBoolean.True);
        setEnumSetting(PreferencesContract.SettingType.KeyboardSyncSetting,  PreferencesContract.DefaultBoolean.False);
        setEnumSetting(PreferencesContract.SettingType.WorkspaceHubSetting,  PreferencesContract.DefaultBoolean.False);
        setEnumSetting(PreferencesContract.SettingType.AudioSetting,  PreferencesContract.AudioSetting.AUDIO_ENABLE_ALL);
        setEnumSetting(PreferencesContract.SettingType.InputModeSetting,  PreferencesContract.InputModeSetting.UNICODE);
        setEnumSetting(PreferencesContract.SettingType.SSLSdkSetting, PreferencesContract.SSLSdkSetting.SSLSDK_TLSV_DEFAULT);
        setEnumSetting(PreferencesContract.SettingType.SDCardSetting, PreferencesContract.SDCardSetting.SDCARD_ACCESS_LEVEL_NONE);
        setEnumSetting(PreferencesContract.SettingType.AskBeforeExiting, PreferencesContract.DefaultBoolean.True);
        setEnumSetting(PreferencesContract.SettingType.ClipboardSetting, PreferencesContract.DefaultBoolean.False);
        setEnumSetting(PreferencesContract.SettingType.EDTSetting, PreferencesContract.DefaultBoolean.True);
        setEnumSetting(PreferencesContract.SettingType.UserEDTSetting, PreferencesContract.DefaultBoolean.True);
        setEnumSetting(PreferencesContract.SettingType.EDTStackParameters, PreferencesContract.DefaultBoolean.True);
        setEnumSetting(PreferencesContract.SettingType.parallelConnect, PreferencesContract.DefaultBoolean.True);
        setLongSetting(PreferencesContract.SettingType.tcpConnectDelaySetting,  0);
        setLongSetting(PreferencesContract.SettingType.udpConnectDelaySetting,  0);
        setLongSetting(PreferencesContract.SettingType.tcpReConnectDelaySetting,  0);
        setLongSetting(PreferencesContract.SettingType.udpReConnectDelaySetting,  0);
        setLongSetting(PreferencesContract.SettingType.inactivityTimeoutSetting,  (long)0xffffffff);
        // The client name is reset to an empty string, which getStringSetting also returns for
        // types it does not handle.
        setStringSetting(PreferencesContract.SettingType.clientName,  "");
        setEnumSetting(PreferencesContract.SettingType.OrientationSetting,  PreferencesContract.OrientationSetting.ORIENTATION_AUTO);
        setEnumSetting(PreferencesContract.SettingType.KeepDisplayOn,  PreferencesContract.DefaultBoolean.False);
        setEnumSetting(PreferencesContract.SettingType.FloatingWindow,  PreferencesContract.DefaultBoolean.True);
        setEnumSetting(PreferencesContract.SettingType.UsageStats,  PreferencesContract.DefaultBoolean.True);
        setEnumSetting(PreferencesContract.SettingType.PinToHomeScreen,  PreferencesContract.DefaultBoolean.True);
    }

    @Override
    public long getLongSetting(PreferencesContract.SettingType setting)
    {
        long longValue = -1; //return -1 as the settings is undefined
        switch(setting)
        {
            case ExtendedKeyboardMap:
                longValue = storage.getKeyboardMap();
                break;
            case tcpConnectDelaySetting:
                longValue = storage.getTcpDelayConnect();
                break;
            case udpConnectDelaySetting:
                longValue = storage.getUpdDelayConnect();
                break;
            case tcpReConnectDelaySetting:
                longValue = storage.getTcpDelayReconnect();
                break;
            case udpReConnectDelaySetting:
                longValue = storage.getUdpDelayReconnect();
                break;
            case inactivityTimeoutSetting:
                longValue = storage.getInactivityTimeout();
                break;
        }

        return longValue;
    }
    @Override
    public String getStringSetting(PreferencesContract.SettingType setting)
    {
        // Returned unchanged for any type but clientName, so an empty string can mean either an
        // unhandled type or a cleared client name.
        String stringValue = "";
        if(setting == PreferencesContract.SettingType.clientName)
        {
            stringValue = storage.getClientName();
        }
        return stringValue;
    }
    @Override
    public int getIntSetting(PreferencesContract.SettingType setting)
    {
        // Types without a case below, such as clientName or the long settings, return -1. For
        // handled types, the result is the stored code: boolean settings come back as 1 or 0, and
        // the enum settings come back as the int codes written by setEnumSetting.
        int intValue = -1;
        switch(setting)
        {
            case DisplaySetting:
                intValue = storage.getSessionResolution();
                break;
            case LayoutSetting:
                intValue = storage.getScreenLayout();
                break;
            case OrientationSetting:
                intValue = storage.getScreenOrientation();
                break;
            case AudioSetting:
                intValue = storage.getAudio();
                break;
            case ClipboardSetting:
                intValue = storage.isClipboardAccess() ? 1 : 0;
                break;
            case IMESetting:
                intValue = storage.isLocalIME() ? 1 : 0;
                break;
            case KeyboardSyncSetting:
                intValue = storage.isKeyboardSync() ? 1 : 0;
                break;
            case WorkspaceHubSetting:
                intValue = storage.isWorkspaceHubEnabled() ? 1 : 0;
                break;
            case PredTextSetting:
                intValue = storage.isPredictiveText() ? 1 : 0;
                break;
            case AllowSoftKeyboardSetting:
                intValue = storage.isAllowSoftKeyboard() ? 1 : 0;
                break;
            case InputModeSetting:
                intValue = storage.getInputMode();
                break;
            case SSLSdkSetting:
                intValue = storage.getSslVersion();
                break;
            case SDCardSetting:
                intValue = storage.getSdCardAccessLevel();
                break;
            case EDTSetting:
                intValue = storage.isEdtSetting() ? 1 : 0;
                break;
            case UserEDTSetting:
                intValue = storage.isUserEdtSetting() ? 1 : 0;
                break;
            case EDTStackParameters:
                intValue = storage.isEdtStackParameter() ? 1 : 0;
                break;
            case parallelConnect:
                intValue = storage.isParallelConnect() ? 1 : 0;
                break;
            case AskBeforeExiting:
                intValue = storage.isAskBeforeExiting() ? 1 : 0;
                break;
            case KeepDisplayOn:
                intValue = storage.isKeepDisplayOn() ? 1 : 0;
                break;
            case FloatingWindow:
                intValue = storage.isFloatingWindow() ? 1 : 0;
                break;
            case PinToHomeScreen:
                intValue = storage.isPinToHomeScreen() ? 1 : 0;
                break;
            case ShowExtendedKeyboard:
                intValue = storage.isExtendedKeyboardEnabled() ? 1 : 0;
                break;
            case StrictCertificateValidation:
                intValue = storage.isStrictCertificateValidation() ? 1 : 0;
                break;
            case AllowLegacyStoreAccess:
                intValue = storage.isAllowLegacyStoreAccess() ? 1 : 0;
                break;
            case UsageStats:
                intValue = storage.isUsageStats() ? 1 : 0;
                break;
            case AutoUsbRedirection:
                intValue = storage.getAutoUsbRedirection() ? 1 : 0;
                break;
            case DisableChannelMonitoringWarnings:
                intValue = storage.getDisableChannelMonitoringWarnings() ? 1 : 0;
                break;
            case OFFLINE:
                intValue = storage.isOffline() ? 1 : 0;
                break;
            case TELEMETRY_LAUNCH_FEASIBLE:
                intValue = storage.isTelemetryLaunchFeasible() ? 1 : 0;
                break;
            case LAUNCH_PREFERENCE:
                // The result is the ordinal stored by setEnumSetting, so it only maps back to the
                // right constant if the enum's order has not changed.
                intValue = storage.getLaunchPreference();
                break;
            }

        return intValue;
    }

    @Override
    public void observePreferences(Consumer consumer) {
        AppLogger.warn("PreferencesPresenter", "getNonUserOverridableKeys: Getting keys.");
        preferencesService.getNonUserOverridableKeys(consumer);
    }

    @Override
    public void markPreferenceAsModified(String key) {
        // The key is logged before it is forwarded, so the log records the attempt even if the
        // service call fails.
        AppLogger.warn("PreferencesPresenter", "markPreferenceAsModified: Marking as modified: " + key);
        preferencesService.markPreferenceAsModified(key);
    }
}
