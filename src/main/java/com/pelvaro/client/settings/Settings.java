/*
 * Shared constants for client settings: the String keys under which each setting is stored, and
 * the int values those settings may take, grouped by setting through their name prefixes. The
 * interface declares no methods, so a class can implement it to use the names unqualified, or
 * refer to them as Settings.NAME. Most int groups are plain enumerations. The SSLSDK_TLSV values
 * are single bits meant to be combined.
 */
package com.pelvaro.client.settings;

public interface Settings {
    /**
     * Resolution modes are numbered 0, 1, 6 and 7, and values 2 to 5 are not defined here, so code
     * that switches on these must not assume a contiguous range.
     */
    public static final int     RESOLUTION_FROM_SERVER               = 0;
    public static final int     RESOLUTION_FIT_TO_SCREEN             = 1;
    public static final int     RESOLUTION_0_5_X                     = 6;
    public static final int     RESOLUTION_FOR_METRO_APPS          = 7;

    public static final int     ORIENTATION_AUTO                     = 0;
    public static final int     ORIENTATION_PORTRAIT                 = 1;
    public static final int     ORIENTATION_LANDSCAPE                = 2;
    
    /**
     * Only the quoted string is the key, and the constant name never exists at runtime. So
     * SETTING_ADDRESS reads and writes "hostName", and editing a string changes which stored entry
     * is used.
     */
    public static final String     SETTING_DOMAIN               = "domain";
    public static final String     SETTING_USERNAME             = "userName";
    public static final String     SETTING_ADDRESS              = "hostName";

    public static final String HDX_KEY                     = "HDX";
    public static final String SETTING_SESSION_RESOLUTION               = "sessionResolution";
    public static final String SETTING_AUDIO                            = "audio";
    public static final String SETTING_KEEP_DISPLAY_ON                  = "keepDisplayOn";
    public static final String SETTING_ASK_BEFORE_EXITING               = "askBeforeExiting";
    public static final String SETTING_CLIPBOARD_ACCESS                 = "clipboardAccess";
    public static final String SETTING_LOCALIME                         = "localIME";
    public static final String SETTING_EDT_STACK_PARAMETERS             = "edtStackParameter";
    public static final String SETTING_EDT                              = "edtSetting";
    public static final String SETTING_PREDICTIVETEXT                   = "predictiveText";
    public static final String SETTING_USEREDT                          = "useredtSetting";
    public static final String SETTING_SDCARD_ACCESSLEVEL               = "sdCardAccessLevel";
    public static final String SETTING_ENABLE_KBD                       = "enableExtendedKeyboard";
    public static final String SETTING_ENABLE_WORKSPACEHUB              = "enableWorkspaceHub";

    public static final String SETTING_KBD_MAP                          = "keyboardmap";
    public static final String SETTING_SCREEN_ORIENTATION               = "screenOrientation";

    public static final String SETTING_SERVER_CERTIFICATE_VALIDATION    = "strictCertificateValidation";
    public static final String SETTING_SSLSDK_TLSV                      = "sslsdk";

    public static final int AUDIO_DISABLED              = 0;
    public static final int AUDIO_ENABLE_PLAYBACK_ONLY  = 1;
    public static final int AUDIO_ENABLE_ALL            = 2;

    public static final int LOCALIME_DISABLED           = 0;
    public static final int LOCALIME_ENABLED            = 1;

    /**
     * Each flag occupies its own bit, so several can be OR-ed into one int and tested with
     * IFlagSet.Impl.isSet.
     */
    public static final int SSLSDK_TLSV_SSL30           = 0x00000001;
    public static final int SSLSDK_TLSV_TLS11           = 0x00000004;
    public static final int SSLSDK_TLSV_TLS12           = 0x00000008;
    public static final int SSLSDK_TLSV_NETSCALER_COMPATIBILITY_MODE   = 0x00000010;
    public static final int SSLSDK_TLSV_FORCE_SSL       = 0x00000080;
    /**
     * DEFAULT uses bit 0x2, which no other flag here uses, so it also combines with them.
     */
    public static final int SSLSDK_TLSV_DEFAULT         = 0x00000002;
    
    public static final int SDCARD_ACCESS_LEVEL_NONE  = 0;
    public static final int SDCARD_ACCESS_LEVEL_FULL  = 1;
    public static final int SDCARD_ACCESS_LEVEL_READONLY = 2;
}
