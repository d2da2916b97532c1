/*
 * Defines the preference keys and display values shared by autoconfiguration, and a translate hook
 * that turns a key and a typed value from PreferenceMetaData into a KeyValue pair.
 */
package com.pelvaro.client.Receiver.util.autoconfig;

import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData;

public interface
PreferenceAdapter {
    /**
     * Storage keys must be used exactly as written, since their spelling is irregular: some end in
     * Key, some do not, and casing varies.
     */
    String KEY_EDT_SETTING = "edtSetting";
    String KEY_EDT_STACK_PARAMETERS = "edtStackParameters";
    String KEY_KEY_MAP = "key_map";
    String KEY_SSL_PROTOCOL = "sslsdkAccessKey";
    String KEY_INPUT_MODE = "inputModeKey";
    String KEY_SHOW_EXTENDED_KEYBOARD = "showExtendedKeyboard";
    String KEY_AUDIO_RECORDING_SETTINGS = "audioRecordingSettingsKey";
    String KEY_DISPLAY_ORIENTATION = "displayOrientationKey";
    String KEY_SCREEN_LAYOUT = "screenLayoutKey";
    String KEY_KEEP_SCREEN_ON = "keepscreenOnKey";
    String KEY_ALLOW_SDCARD_ACCESS = "allowSdCardAccessKey";
    String KEY_SESSION_RESOLUTION = "sessionResolutionKey";
    String KEY_FLOATING_WINDOW = "floatingWindowKey";
    String KEY_STRICT_CERT_VALIDATION = "strictcertificatevalidation";

    /**
     * Values are human-readable labels grouped by the setting they belong to;
     * VALUE_ORIENTATION_AUTO and VALUE_LAYOUT_AUTO share the text Automatic, so only the key tells
     * which setting a value applies to.
     */
    String VALUE_FALSE = "false";
    String VALUE_TRUE = "true";

    String VALUE_INPUT_MODE_UNICODE = "Unicode";
    String VALUE_INPUT_MODE_SCAN_CODE = "Scancode";

    String VALUE_SSL_DEFAULT = "Default";
    String VALUE_SSL_V_1_1 = "TLS v1.1";
    String VALUE_SSL_V_1_2 = "TLS v1.2";
    String VALUE_SSL_NETSCALER = "NetScaler Compatibility Mode";

    String VALUE_RECORDING_PLAY = "Play";
    String VALUE_RECORDING_BOTH = "Play and record";
    String VALUE_RECORDING_OFF = "Audio off";

    String VALUE_ORIENTATION_AUTO = "Automatic";
    String VALUE_ORIENTATION_PORTRAIT = "Portrait mode";
    String VALUE_ORIENTATION_LANDSCAPE = "Landscape mode";

    String VALUE_LAYOUT_AUTO = "Automatic";
    String VALUE_LAYOUT_DEVICE_AT_BOTTOM = "Device screen to the bottom";
    String VALUE_LAYOUT_DEVICE_AT_LEFT = "Device screen to the left";
    String VALUE_LAYOUT_DEVICE_AT_RIGHT = "Device screen to the right";

    String VALUE_SDCARD_NO_ACCESS = "No access";
    String VALUE_SDCARD_READ_ACCESS = "Read access";
    String VALUE_SDCARD_FULL_ACCESS = "Full access";
    String VALUE_SDCARD_ASK = "Ask every time";

    String VALUE_RESOLUTION_MATCH_SERVER = "Match server";
    String VALUE_RESOLUTION_OPTIMIZE_HIGH = "Optimize for high resolution";
    String VALUE_RESOLUTION_OPTIMIZE_METRO = "Optimize for metro apps";
    String VALUE_RESOLUTION_FIT_SCREEN = "Fit screen";

    /**
     * Declared with a wildcard result, so callers get the value back as TypedValue<?> and must
     * check its type before use.
     */
    KeyValue<?> translate(final String key, final PreferenceMetaData.TypedValue<?> typedValue);

    /**
     * Pairs a key with a typed value in two final fields; the value field is declared
     * TypedValue<?>, so the constructor's V is not kept in its type.
     */
    class KeyValue<V> {
        public final String key;
        public final PreferenceMetaData.TypedValue<?> value;

        public KeyValue(String key, PreferenceMetaData.TypedValue<V> setting) {
            this.key = key;
            this.value = setting;
        }
    }
}
