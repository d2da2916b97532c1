/*
 * Defines the full lookup keys for per-user profile settings and static factories that wrap a
 * ReadableICAProfile in a layer answering some keys itself and passing the rest to the wrapped
 * profile. One layer hides values whose controlling boolean is off, one maps profile keys onto a
 * map of preference names, one accepts name=value overrides for a fixed set of names, and one
 * parses ICA file text with IniParser.parseLine. Each factory returns a ReadableICAProfile, so
 * layers can be stacked; every key constant is built from the user meta name and the profile
 * section.
 */
package com.pelvaro.client.icaprofile;

import com.pelvaro.client.LogHelper;
import com.pelvaro.client.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ICAProfile
{
    private static final String IntentSection = "user";

    private static final String ProfileSection = "profile";

    public static final int DEFAULT_H_RES = 1024;
    public static final int DEFAULT_V_RES = 768;
    public static final long FULL_SCREEN_INDICATOR = 0xFFFFffffL;

    /**
     * Each constant is a complete key from Property.key with meta user, section profile and a
     * setting name; the argument-based adapter builds keys the same way from bare names.
     */
    public static final String IsExtendedKeyboardEnabled =  ReadableICAProfile.Property.key(IntentSection, ProfileSection, "isExtendedKeyboardEnabled");
    public static final String ExtendedKeyboardMap =        ReadableICAProfile.Property.key(IntentSection, ProfileSection, "extendedKeyboardMap");
    public static final String SessionResolution =          ReadableICAProfile.Property.key(IntentSection, ProfileSection, "sessionResolution");
    public static final String IsKeepScreenOn =             ReadableICAProfile.Property.key(IntentSection, ProfileSection, "isKeepScreenOn");
    public static final String ScreenOrientation =          ReadableICAProfile.Property.key(IntentSection, ProfileSection, "screenOrientation");
    public static final String PredictiveText =             ReadableICAProfile.Property.key(IntentSection, ProfileSection, "predictiveText");
    public static final String LocalIME =                   ReadableICAProfile.Property.key(IntentSection, ProfileSection, "localIME");
    public static final String AskBeforeExiting =           ReadableICAProfile.Property.key(IntentSection, ProfileSection, "askBeforeExiting");
    public static final String IsUsingSmartCardAuth =       ReadableICAProfile.Property.key(IntentSection, ProfileSection, "isUsingSmartCardAuth");
    public static final String ClipboardAccessSetting =     ReadableICAProfile.Property.key(IntentSection, ProfileSection, "clipboardAccessSetting");
    public static final String AudioSetting =               ReadableICAProfile.Property.key(IntentSection, ProfileSection, "audioSetting");
    public static final String SdCardAccessLevel =          ReadableICAProfile.Property.key(IntentSection, ProfileSection, "sdCardAccessLevel");
    public static final String Sslsdktlsv =                 ReadableICAProfile.Property.key(IntentSection, ProfileSection, "sslsdktlsv");
    public static final String EdtSetting =                 ReadableICAProfile.Property.key(IntentSection, ProfileSection, "edtSetting");
    public static final String EdtStackParameters =         ReadableICAProfile.Property.key(IntentSection, ProfileSection, "edtStackParameters");
    public static final String StrictCertificateValidation= ReadableICAProfile.Property.key(IntentSection, ProfileSection, "strictCertificateValidation");
    public static final String EnableWorkspaceHub=          ReadableICAProfile.Property.key(IntentSection, ProfileSection, "enableWorkspaceHub");

    /**
     * Bare, case-sensitive setting names that the argument-based adapter accepts; any other name
     * is dropped without notice.
     */
    private static final Set<String> OverridableSharedPreferenceSettings = new HashSet<String>()
    {{
        add("isKeepScreenOn");
        add("sessionResolution");
        add("isExtendedKeyboardEnabled");
        add("extendedKeyboardMap");
        add("predictiveText");
        add("localIME");
        add("screenOrientation");
        add("askBeforeExiting");
    }};

    /**
     * Maps a full profile key to the preference name under which the map-based adapter finds its
     * value; for example IsKeepScreenOn is looked up as keepDisplayOn.
     */
    private static final Map<String, String> SharedPreferenceNamesByProfileKey = new HashMap<String, String>()
    {{
        put(ExtendedKeyboardMap,       "keyboardmap");
        put(IsExtendedKeyboardEnabled, "enableExtendedKeyboard");
        put(ScreenOrientation,         "screenOrientation");
        put(SessionResolution,         "sessionResolution");
        put(IsKeepScreenOn,            "keepDisplayOn");
        put(AskBeforeExiting,          "askBeforeExiting");
        put(LocalIME,                  "localIME");
        put(PredictiveText,            "predictiveText");
        put(Sslsdktlsv,                "sslsdk");
        put(AudioSetting,              "audio");
        put(ClipboardAccessSetting,    "clipboardAccess");
        put(SdCardAccessLevel,         "sdCardAccessLevel");
        put(EdtSetting,                "edtSetting");
        put(EdtStackParameters,        "edtStackParameter");
        put(StrictCertificateValidation,"strictCertificateValidation");
        put(EnableWorkspaceHub,        "enableWorkspaceHub");
    }};

    /**
     * Maps a key to the key whose boolean value can hide it in addSettingRestrictions. The first
     * three entries gate a profile setting by a switch such as ClientAudio; the rest gate raw
     * keys, such as HDXoverUDP and the WFClient udt values, by EdtSetting or EdtStackParameters.
     */
    private static final Map<String, String> RestrictedKeys = new HashMap<String, String>()
    {{
        put(ClipboardAccessSetting, "ClipboardAllowed");
        put(SdCardAccessLevel, "CDMAllowed");
        put(AudioSetting, "ClientAudio");
        put("HDXoverUDP", EdtSetting);
        put("EDTStackParameters", EdtStackParameters);
        put(ReadableICAProfile.Property.key(ICAProfile.IntentSection, "WFClient", "udtMSS"), EdtStackParameters);
        put(ReadableICAProfile.Property.key(ICAProfile.IntentSection, "WFClient", "udtRCVBUF"), EdtStackParameters);
        put(ReadableICAProfile.Property.key(ICAProfile.IntentSection, "WFClient", "udtSNDBUF"), EdtStackParameters);
        put(ReadableICAProfile.Property.key(ICAProfile.IntentSection, "WFClient", "udtUDPRCVBUF"), EdtStackParameters);
        put(ReadableICAProfile.Property.key(ICAProfile.IntentSection, "WFClient", "udtUDPSNDBUF"), EdtStackParameters);
        put(ReadableICAProfile.Property.key(ICAProfile.IntentSection, "WFClient", "udtNSGHAFTimeout"), EdtStackParameters);
    }};

    /**
     * The returned view answers null for a listed key when its restricting key reads as false,
     * with true passed as the default, and otherwise defers to profile; the restricting key itself
     * is read from profile without restriction. For example, asking for AudioSetting while
     * ClientAudio is false yields null.
     */
    public static ReadableICAProfile addSettingRestrictions(final ReadableICAProfile profile) throws IOException {
        return new ReadableICAProfile() {
            @Override
            public String getProperty(String s) {
                String restrictingKey = RestrictedKeys.get(s);
                if (restrictingKey != null && !ReadableICAProfile.Property.getBoolean(profile, restrictingKey, true))
                    return null;

                return profile.getProperty(s);
            }
        };
    }

    /**
     * Values from m are stored as strings under their own map keys and found by preference name:
     * getProperty translates a profile key through SharedPreferenceNamesByProfileKey and prefers
     * the stored value, falling back to profile when the key has no preference name or nothing is
     * stored under it.
     */
    public static ReadableICAProfile createProfileAdapter(final ReadableICAProfile profile, Map<String, ?> m) {
        final LightweightICAProfile lightweightICAProfile = new LightweightICAProfile() {
            @Override
            public String getProperty(String key)
            {
                String preferenceName = ICAProfile.SharedPreferenceNamesByProfileKey.get(key);
                String profileValue = null;
                if(preferenceName == null)
                {
                    profileValue = profile.getProperty(key);
                }
                else
                {
                    // super is the plain LightweightICAProfile store filled below, not the wrapped
                    // profile.
                    profileValue = super.getProperty(preferenceName);
                    if(profileValue == null)
                    {
                        profileValue = profile.getProperty(key);
                    }
                }

                return profileValue;
            }
        };

        // Every value in m must be non-null, since toString is called on it.
        for(Map.Entry<String, ?> entry : m.entrySet())
        {
            lightweightICAProfile.putProperty(entry.getKey(), entry.getValue().toString());
        }

        return lightweightICAProfile;
    }

    /**
     * Builds an override layer from argument strings, each split at its first equals sign with
     * surrounding whitespace removed. Only names in OverridableSharedPreferenceSettings are kept,
     * stored under the user/profile key, and a missing or empty value becomes the empty string.
     * For example, " sessionResolution = 1280x800 " stores 1280x800 under SessionResolution, while
     * "localIME" alone stores an empty string.
     */
    public static ReadableICAProfile createProfileAdapter(final ReadableICAProfile profile, final Iterable<String> args)
    {
        final OverrideableICAProfile overrideableICAProfile = new OverrideableICAProfile(profile);
        final Pattern equalsPattern = Pattern.compile("\\s*=\\s*");

        for(String arg : args)
        {
            // The limit of 2 keeps any later equals signs inside the value.
            final String[] keyValue = equalsPattern.split(arg.trim(), 2);
            if(keyValue.length >= 1 && !keyValue[0].isEmpty() && ICAProfile.OverridableSharedPreferenceSettings.contains(keyValue[0]))
            {
                overrideableICAProfile.putProperty(
                        ReadableICAProfile.Property.key(ICAProfile.IntentSection, ICAProfile.ProfileSection, keyValue[0]),
                        keyValue.length >= 2 && !keyValue[1].isEmpty() ? keyValue[1] : "");
            }
        }

        return overrideableICAProfile;
    }

    /**
     * Parses icaStr in the instance initializer and stores every property under Property.key(user,
     * section, key); lines before any section header are reported to foundError and dropped. Each
     * key in the ApplicationServers section becomes the application section, so when several are
     * listed the last one wins. getProperty then tries a bare key in that section, then ClientName
     * in WFClient, then the key as given.
     */
    public static ReadableICAProfile createProfileAdapter(final ReadableICAProfile profile, final String icaStr) throws IOException
    {
        return new OverrideableICAProfile(profile)
        {
            private String m_applicationSection;

            {
                final LogHelper.ILogger icaFileLogger = LogHelper.getLogger(4, 256L, "ICAFILE.");
                final Reader icaStrReader = new StringReader(icaStr);
                {
                    // Runnable built up by the Util.autoClose chain for both readers; it runs in
                    // the finally block below whether reading completes or throws.
                    Runnable autoClose = Util.autoClose(icaStrReader, icaFileLogger);
                    final Reader linesReader = new BufferedReader(icaStrReader);
                    autoClose = Util.autoClose(linesReader, icaFileLogger, autoClose);

                    final IniParser.IniParserListener iniParserListener = new IniParser.IniParserListener()
                    {
                        public void foundSection(String section)
                        {
                        }

                        public void foundProperty(String section, String key, String value)
                        {
                            if (section == null || section.isEmpty()) section = "Default";
                            if (section.equalsIgnoreCase("ApplicationServers")) m_applicationSection = key;
                            String s = Property.key(ICAProfile.IntentSection, section, key);
                            putProperty(s, value);
                        }

                        public boolean foundError(String section, String line)
                        {
                            return false;
                        }
                    };

                    String currentSection = null;
                    try
                    {
                        while (true)
                        {
                            String line = ((BufferedReader)linesReader).readLine();
                            if (line == null) break;
                            // The section returned for the previous line is passed back in, so
                            // properties attach to the most recent header.
                            currentSection = IniParser.parseLine(line, currentSection, iniParserListener);
                        }
                    } finally {
                        autoClose.run();
                    }
                }
            }

            @Override
            public String getProperty(String key)
            {
                // Example: with ApplicationServers listing Notepad, getProperty("Address") first
                // tries the user/Notepad/Address key, then Address as given.
                String result = super.getProperty(Property.key(ICAProfile.IntentSection, m_applicationSection, key));
                if(result == null && "ClientName".equals(key))
                {
                    result = super.getProperty(Property.key(ICAProfile.IntentSection, "WFClient", key));
                }
                if(result == null)
                {
                    // This goes through OverrideableICAProfile's lookup, which tries this layer's
                    // store and then the base profile.
                    result = super.getProperty(key);
                }

                return result;
            }
        };
    }

    private ICAProfile() {} // non-instantiable
}
