/*
 * Holds the user.profile.* setting keys and static factories that build Profile lookups from
 * several sources: ini-style .ica content, key=value lines, a plain map, and the launching intent
 * together with shared preferences. Each factory takes a base Profile and falls back to it for
 * names it does not answer itself, so profiles stack in layers. fromMap translates current keys
 * into the legacy names its entries are stored under. wrapWithWfClientOverrides hides selected
 * settings when a governing boolean reads false. parseLines accepts only the short names in
 * allowedKeys.
 */
package com.pelvaro.hdx.client.icaprofile;

import android.app.Activity;
import android.content.Intent;

import app.multiprocess.MultiprocessSharedPreferences;
import app.session2.SessionLauncher;

import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import com.pelvaro.util.LogFacade;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

@SuppressWarnings("serial")
public abstract class ICAProfile {
    // user.profile.* setting keys.

    public static final String isExtendedKeyboardEnabledKey = Profile.ProfileValues.key("user", "profile", "isExtendedKeyboardEnabled");
    /**
     * Every key here is built at class initialization by Profile.ProfileValues.key from "user",
     * "profile" and a setting name. These are not compile-time constants, so any static field that
     * reads them must be declared below them.
     */
    public static final String extendedKeyboardMapKey = Profile.ProfileValues.key("user", "profile", "extendedKeyboardMap");
    public static final String sessionResolutionKey = Profile.ProfileValues.key("user", "profile", "sessionResolution");
    public static final String screenLayoutKey = Profile.ProfileValues.key("user", "profile", "screenLayout");
    public static final String floatingWindowKey = Profile.ProfileValues.key("user", "profile", "floatingWindow");
    public static final String isKeepScreenOnKey = Profile.ProfileValues.key("user", "profile", "isKeepScreenOn");
    public static final String screenOrientationKey = Profile.ProfileValues.key("user", "profile", "screenOrientation");
    public static final String predictiveTextKey = Profile.ProfileValues.key("user", "profile", "predictiveText");
    public static final String localIMEKey = Profile.ProfileValues.key("user", "profile", "localIME");
    public static final String keyboardSyncKey = Profile.ProfileValues.key("user", "profile", "keyboardSync");
    public static final String inputModeKey = Profile.ProfileValues.key("user", "profile", "inputMode");
    public static final String askBeforeExitingKey = Profile.ProfileValues.key("user", "profile", "askBeforeExiting");
    public static final String isUsingSmartCardAuthKey = Profile.ProfileValues.key("user", "profile", "isUsingSmartCardAuth");
    /**
     * Its last segment is lower case, matching the "smartcardsupportdetected" entry in
     * createAllowedKeys; parseLines compares those names case-sensitively.
     */
    public static final String smartCardSupportDetectedKey = Profile.ProfileValues.key("user", "profile", "smartcardsupportdetected");
    public static final String clipboardAccessSettingKey = Profile.ProfileValues.key("user", "profile", "clipboardAccessSetting");
    public static final String audioSettingKey = Profile.ProfileValues.key("user", "profile", "audioSetting");
    public static final String sdCardAccessLevelKey = Profile.ProfileValues.key("user", "profile", "sdCardAccessLevel");
    /**
     * Its legacy name in keyToLegacyNameMap differs from its setting name, so fromMap reads it
     * under that other string.
     */
    public static final String sslSdkTlsVersionKey = Profile.ProfileValues.key("user", "profile", "sslsdktlsv");

    // EDT keys.
    public static final String edtSettingKey = Profile.ProfileValues.key("user", "profile", "edtSetting");
    public static final String edtStackParametersKey = Profile.ProfileValues.key("user", "profile", "edtStackParameters");

    // Settings that ProfileLoader.DEFAULTS gives a value.
    public static final String DEFAULT_ENABLED_KEY = clipboardAccessSettingKey;
    /**
     * Each alias holds the same string as the key assigned to it, so both names address one entry.
     * They stay correct only while declared after the keys they copy, since a static field read
     * before its initializer has run is still null.
     */
    public static final String DEFAULT_TWO_KEY = audioSettingKey;
    public static final String DEFAULT_ZERO_KEY = sdCardAccessLevelKey;
    /**
     * These two are the user.profile keys that wfClientKeyMap names as the governing flags for
     * HDXoverUDP and for the EDT and udt* settings.
     */
    public static final String UDP_COMPANION_KEY = edtSettingKey;
    public static final String EDT_COMPANION_KEY = edtStackParametersKey;

    // Parallel connect and connection delay keys.
    public static final String parallelConnectKey = Profile.ProfileValues.key("user", "profile", "parallelConnect");
    public static final String tcpDelayConnectKey = Profile.ProfileValues.key("user", "profile", "tcpDelayConnect");
    public static final String udpDelayConnectKey = Profile.ProfileValues.key("user", "profile", "udpDelayConnect");
    public static final String tcpDelayReConnectKey = Profile.ProfileValues.key("user", "profile", "tcpDelayReConnect");
    public static final String udpDelayReConnectKey = Profile.ProfileValues.key("user", "profile", "udpDelayReConnect");

    public static final String strictCertificateValidationKey = Profile.ProfileValues.key("user", "profile", "strictCertificateValidation");
    public static final String enableWorkspaceHubKey = Profile.ProfileValues.key("user", "profile", "enableWorkspaceHub");
    public static final String usageStatsKey = Profile.ProfileValues.key("user", "profile", "usageStats");

    /**
     * Whether to automatically redirect USB devices to HDX sessions.
     */
    private static final String autoUsbRedirectionKey = Profile.ProfileValues.key("user", "profile", "AutoUsbRedirection");

    /**
     * Disable/Enable channel monitoring warning messages.
     */
    private static final String disableChannelMonitoringWarningsKey = Profile.ProfileValues.key("user", "profile", "DisableChannelMonitoringWarnings");
    public static final String enableNewToolbarKey = Profile.ProfileValues.key("user", "profile", "enableNewToolbar");

    /**
     * In keyToLegacyNameMap, each toolbar option key below maps to a legacy name equal to its own
     * setting name, so fromMap reads it under that short name.
     */
    public static final String enableHelpToolbarOptionKey = Profile.ProfileValues.key("user", "profile", "enableHelpToolbarOption");
    public static final String enableConnectionStrengthToolbarOptionKey = Profile.ProfileValues.key("user", "profile", "enableConnectionStrengthToolbarOption");
    public static final String enableScanDocumentToolbarOptionKey = Profile.ProfileValues.key("user", "profile", "enableScanDocumentToolbarOption");
    public static final String enableDevicesToolbarOptionKey = Profile.ProfileValues.key("user", "profile", "enableDevicesToolbarOption");
    public static final String enableCameraToolbarOptionKey = Profile.ProfileValues.key("user", "profile", "enableCameraToolbarOption");
    public static final String enablePointerToolbarOptionKey = Profile.ProfileValues.key("user", "profile", "enablePointerToolbarOption");
    public static final String enableMagnifierToolbarOptionKey = Profile.ProfileValues.key("user", "profile", "enableMagnifierToolbarOption");
    public static final String enableKeyboardToolbarOptionKey = Profile.ProfileValues.key("user", "profile", "enableKeyboardToolbarOption");
    public static final String keyboardToolOverride = Profile.ProfileValues.key("user", "profile", "keyboardToolOverride");
    public static final String enableCtrlAltDelToolbarOptionKey = Profile.ProfileValues.key("user", "profile", "enableCtrlAltDelToolbarOption");
    public static final String enableSwitchAppsToolbarOptionKey = Profile.ProfileValues.key("user", "profile", "enableSwitchAppsToolbarOption");
    public static final String enableScrollPanMultitouchToolbarOptionKey = Profile.ProfileValues.key("user", "profile", "enableScrollPanMultitouchToolbarOption");
    public static final String enableDisplaySettingsToolbarOptionKey = Profile.ProfileValues.key("user", "profile", "enableDisplaySettingsToolbarOption");
    public static final String enableExtendToolbarOptionKey = Profile.ProfileValues.key("user", "profile", "enableExtendToolbarOption");
    public static final String enableCastingToolbarOptionKey = Profile.ProfileValues.key("user", "profile", "enableCastingToolbarOption");
    public static final String enableDisconnectToolbarOptionKey = Profile.ProfileValues.key("user", "profile", "enableDisconnectToolbarOption");

    /**
     * Holds the short setting names that parseLines accepts. createAllowedKeys uses only literals,
     * so this field does not depend on declaration order.
     */
    private static final Set allowedKeys = createAllowedKeys();

    /**
     * This map converts ica property names in user.profile.* to their legacy names.
     */
    private static final Map keyToLegacyNameMap = new HashMap() {
        {
            // This anonymous HashMap fills itself in an instance initializer when the static field
            // is initialized, after the key constants above. fromMap uses it to turn a
            // user.profile key into the name its entries are stored under; for example,
            // isKeepScreenOnKey is read as "keepDisplayOn".
            put(extendedKeyboardMapKey, "keyboardmap");
            put(isExtendedKeyboardEnabledKey, "enableExtendedKeyboard");

            put(screenOrientationKey, "screenOrientation");
            put(screenLayoutKey, "screenLayout");
            put(floatingWindowKey, "floatingWindow");
            put(sessionResolutionKey, "sessionResolution");
            put(isKeepScreenOnKey, "keepDisplayOn");
            put(askBeforeExitingKey, "askBeforeExiting");
            put(localIMEKey, "localIME");
            put(keyboardSyncKey, "keyboardSync");
            put(predictiveTextKey, "predictiveText");
            put(inputModeKey, "inputMode");
            put(sslSdkTlsVersionKey, "sslsdk2060");

            put(audioSettingKey, "audio");
            put(clipboardAccessSettingKey, "clipboardAccess");
            put(sdCardAccessLevelKey, "sdCardAccessLevel");
            put(edtSettingKey, "edtSetting");
            put(edtStackParametersKey, "edtStackParameter");

            put(parallelConnectKey, "parallelConnect");
            put(tcpDelayConnectKey, "tcpDelayConnect");
            put(udpDelayConnectKey, "updDelayConnect");
            put(tcpDelayReConnectKey, "tcpDelayReconnect");
            put(udpDelayReConnectKey, "udpDelayReconnect");

            put(strictCertificateValidationKey, "strictCertificateValidation");
            put(enableWorkspaceHubKey, "enableWorkspaceHub");

            put(usageStatsKey, "usageStats");

            put(autoUsbRedirectionKey, "AutoUsbRedirection");
            put(disableChannelMonitoringWarningsKey, "DisableChannelMonitoringWarnings");

            put(enableNewToolbarKey, "enableNewToolbar");

            put(enableHelpToolbarOptionKey, "enableHelpToolbarOption");
            put(enableConnectionStrengthToolbarOptionKey, "enableConnectionStrengthToolbarOption");
            put(enableScanDocumentToolbarOptionKey, "enableScanDocumentToolbarOption");
            put(enableDevicesToolbarOptionKey, "enableDevicesToolbarOption");
            put(enableCameraToolbarOptionKey, "enableCameraToolbarOption");
            put(enablePointerToolbarOptionKey, "enablePointerToolbarOption");
            put(enableMagnifierToolbarOptionKey, "enableMagnifierToolbarOption");
            put(enableKeyboardToolbarOptionKey, "enableKeyboardToolbarOption");
            put(keyboardToolOverride, "keyboardToolOverride");
            put(enableCtrlAltDelToolbarOptionKey, "enableCtrlAltDelToolbarOption");
            put(enableSwitchAppsToolbarOptionKey, "enableSwitchAppsToolbarOption");
            put(enableScrollPanMultitouchToolbarOptionKey, "enableScrollPanMultitouchToolbarOption");
            put(enableDisplaySettingsToolbarOptionKey, "enableDisplaySettingsToolbarOption");
            put(enableExtendToolbarOptionKey, "enableExtendToolbarOption");
            put(enableCastingToolbarOptionKey, "enableCastingToolbarOption");
            put(enableDisconnectToolbarOptionKey, "enableDisconnectToolbarOption");
        }
    };

    // wfclient settings
    private static final Map wfClientKeyMap = new HashMap() {
        // map each key to the boolean key that must not be false for it to be read
        {
            // The map holds two kinds of entries. The clipboard, SD card and audio keys map to a
            // separate boolean named by the map value. HDXoverUDP and the EDT and udt* names, both
            // bare and as user.WFClient keys, map to a user.profile key that acts as their flag.
            // Through the wrapper, for example, "udtMSS" reads null when edtStackParametersKey
            // reads false in the base, and audioSettingKey reads null when "ClientAudio" reads
            // false.
            String edtStackParameters = "EDTStackParameters";
            put(clipboardAccessSettingKey, "ClipboardAllowed");
            put(sdCardAccessLevelKey, "CDMAllowed");
            put(audioSettingKey, "ClientAudio");

            put("HDXoverUDP", edtSettingKey);

            put(edtStackParameters, edtStackParametersKey);
            put("udtMSS", edtStackParametersKey);
            put("udtRCVBUF", edtStackParametersKey);
            put("udtSNDBUF", edtStackParametersKey);
            put("udtUDPRCVBUF", edtStackParametersKey);
            put("udtUDPSNDBUF", edtStackParametersKey);
            put("udtNSGHAFTimeout", edtStackParametersKey);

            // Profile names for the above
            put(Profile.ProfileValues.key("user", "WFClient", "udtMSS"), edtStackParametersKey);
            put(Profile.ProfileValues.key("user", "WFClient", "udtRCVBUF"), edtStackParametersKey);
            put(Profile.ProfileValues.key("user", "WFClient", "udtSNDBUF"), edtStackParametersKey);
            put(Profile.ProfileValues.key("user", "WFClient", "udtUDPRCVBUF"), edtStackParametersKey);
            put(Profile.ProfileValues.key("user", "WFClient", "udtUDPSNDBUF"), edtStackParametersKey);
            put(Profile.ProfileValues.key("user", "WFClient", "udtNSGHAFTimeout"), edtStackParametersKey);

        }
    };

    /*
        Wrap another Profile so that a key whose mapped wfclient key is false reads as null;
        all other keys read from the wrapped Profile.
     */
    public static Profile wrapWithWfClientOverrides(final Profile profile) {
        // The lambda implements Profile's lookup and keeps no copy. Each call reads the wrapped
        // profile as it is at that moment, and keys absent from wfClientKeyMap pass straight
        // through.
        return (String name) -> {
            return getWfClientProperty(profile, name);
        };
    }

    /*
        Parse key=value strings over the base Profile, storing allowed keys as user.profile.* keys.
    */
    public static Profile parseLines(Profile base, Iterable<String> lines) {
        IcaProfile profile = new IcaProfileHolder(base);
        // Splits on the first '=' together with any spaces around it. The limit of 2 keeps later
        // '=' signs in the value: "  inputMode = a=b " trims to "inputMode = a=b" and gives key
        // "inputMode", value "a=b".
        Pattern pattern = Pattern.compile("\\s*=\\s*");

        for (String s : lines) {
            String[] strings = pattern.split((s).trim(), 2);

            // Skip empty keys and keys that are not allowed
            if (strings.length >= 1 && !strings[0].isEmpty() && allowedKeys.contains(strings[0])) {
                // Names must match createAllowedKeys exactly, including case. A blank line splits
                // to one empty string, and a line starting with '=' gives an empty key; both are
                // skipped. Accepted names get the user.profile prefix, so localIME becomes the
                // same string as localIMEKey.
                String keyName = Profile.ProfileValues.key("user", "profile", strings[0]);   // "user.profile."
                // A line with no '=' or nothing after it stores an empty string, so accepted keys
                // never get a null value.
                String value = strings.length >= 2 && !strings[1].isEmpty() ? strings[1] : "";
                profile.setProperty(keyName, value);
            }
        }
        return profile;
    }

    public static Profile fromIcaContent(Profile base, String icaFile) throws IOException {
        // The content is parsed entirely inside the IcaFileProfile constructor, so an IOException
        // from reading it surfaces here.
        return new IcaFileProfile(base, icaFile);
    }

    /**
     * Create a Profile holding the map's entries. Keys with a legacy name are read
     * under that name, falling back to the base profile.
     */
    public static Profile fromMap(final Profile base, Map map) {
        IcaProfile dst = new IcaProfile() {
            @Override
            public String getProperty(String name) {
                // Only entries stored under a legacy name are reachable through this override; a
                // name with no legacy mapping goes straight to base even if the map held it. For
                // example, with {"audio": "2"}, audioSettingKey reads "2", and with no "audio"
                // entry it reads from base.
                String legacyName = (String) keyToLegacyNameMap.get(name);
                if (legacyName == null) {
                    return base.getProperty(name);
                }
                String val = super.getProperty(legacyName);
                if (val == null) {
                    val = base.getProperty(name);
                }
                return val;
            }
        };

        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // Each key must be a String and each value non-null, or the cast or toString() throws.
            // Values are stored as text, so Boolean.TRUE becomes "true".
            dst.setProperty((String) entry.getKey(), entry.getValue().toString());
        }
        return dst;
    }

    public static String getIcaFileFromIntent(Intent i) {
        String icaFile = null;
        if (i.hasExtra("IntentKeyIcaFile")) {
            Serializable ser = i.getSerializableExtra("IntentKeyIcaFile");
            // Returns null when the extra is absent. An extra that is present with any non-String
            // value, null included, throws instead.
            if (!(ser instanceof String)) {
                throw new RuntimeException("IntentKeyIcaFile: Intent extra of unexpected type, was expecting String");
            }
            icaFile = (String) ser;
        }
        return icaFile;
    }

    /**
     * Bare setting names without the user.profile prefix, because parseLines compares the raw left
     * side of each line before adding the prefix.
     */
    private static Set createAllowedKeys() {
        Set set = new HashSet();
        set.add("isKeepScreenOn");
        set.add("floatingWindow");
        set.add("sessionResolution");
        set.add("isExtendedKeyboardEnabled");
        set.add("extendedKeyboardMap");
        set.add("predictiveText");
        set.add("localIME");
        set.add("keyboardSync");
        set.add("inputMode");
        set.add("screenOrientation");
        set.add("askBeforeExiting");
        set.add("smartcardsupportdetected");
        set.add("usageStats");
        return set;
    }

    public static Profile getSessionProperties(Activity ctx) {
        // Reads the multiprocess preferences named "HDX" through the application context and lets
        // SessionLauncher combine them with the launching intent.
        MultiprocessSharedPreferences defaults = MultiprocessPreferenceHelper.getPreferences(ctx.getApplicationContext(), "HDX");
        return SessionLauncher.loadProfile(defaults, ctx.getIntent());
    }

    public static Properties parseProperties(String s) {
        Properties tcpProperties = new Properties();

        try {
            // A null string throws inside the try. Any failure, that one included, is logged, and
            // the method returns whatever load had read so far, possibly an empty Properties.
            ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
            tcpProperties.load(bais);
        } catch (Exception ex) {
            LogFacade.logVerbose("ICAProfile", "Failed to get properties from ica file, " + ex.getMessage());
        }

        return tcpProperties;
    }

    public static String getPropertyValue(Profile profile, String key) {
        String value = profile.getProperty(key);
        // The value is logged as is, so a missing key shows as "null" in the log and null is
        // returned.
        LogFacade.logVerbose("ICAProfile", "getPropertyValue: " + key + " = " + value);
        return value;
    }

    private static String getWfClientProperty(Profile base, String key) {
        // With no mapped key, the base value is returned unchanged. Otherwise the mapped key is
        // read from base through getBoolean2 with true passed in, and only a false result hides
        // the value. For example, if base holds ClipboardAllowed as false,
        // clipboardAccessSettingKey reads null.
        String wfClientKey = (String) wfClientKeyMap.get(key);
        return wfClientKey == null || Profile.ProfileValues.getBoolean2(base, wfClientKey, true) ? base.getProperty(key) : null;
    }
}
