/*
 * Renames and re-encodes preference values into the keys and numeric codes written to the "HDX"
 * shared preferences. translate dispatches on the incoming key: six keys are only renamed, eight
 * go through a helper that maps display labels to integer codes (type 4) or, for the key map,
 * OR-ed long bit flags (type 2), and any other key passes through unchanged. Every branch ends in
 * translateKey, which pairs the final key with the value in a KeyValue. A label a helper doesn't
 * recognize falls to that switch's default code instead of failing.
 */
package com.pelvaro.client.Receiver.util.autoconfig.external;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.ui.fragments.preferences.KeyMapPreferences;
import com.pelvaro.client.Receiver.util.IntentHelper;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.PreferenceAdapter;
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData.TypedValue;

import java.util.Map;

public class HdxPreferenceAdapter implements PreferenceAdapter {
    static final String HDX_AUDIO = "audio";
    private static final String HDX_EDT_STACK_PARAMETERS = "edtStackParameter";
    private static final String HDX_ENABLE_EXTENDED_KEYBOARD = "enableExtendedKeyboard";
    private static final String HDX_FLOATING_WINDOW = "floatingWindow";
    static final String HDX_INPUT_MODE = "inputMode";
    private static final String HDX_KEEP_DISPLAY_ON = "keepDisplayOn";
    static final String HDX_KEYBOARD_MAP = "keyboardmap";
    static final String HDX_SCREEN_LAYOUT = "screenLayout";
    static final String HDX_SCREEN_ORIENTATION = "screenOrientation";
    static final String HDX_SD_CARD_ACCESS_LEVEL = "sdCardAccessLevel";
    static final String HDX_SESSION_RESOLUTION = "sessionResolution";
    static final String HDX_SSL_PROTOCOL = "sslsdk";
    /**
     * Codes stored under the SSL protocol key; they are powers of two (1, 2, 4, 16).
     */
    static final int HDX_SSL_VALUE_DEFAULT = 1;
    static final int HDX_SSL_VALUE_NETSCALER = 16;
    static final int HDX_SSL_VALUE_V_1_1 = 2;
    static final int HDX_SSL_VALUE_V_1_2 = 4;
    private static final String HDX_STRICT_CERT_VALIDATION = "strictCertificateValidation";
    private static final String HDX_USER_EDT_SETTING = "useredtSetting";

    private final static String TAG = "HdxPreferenceAdapter";
    private final Logger logger;

    HdxPreferenceAdapter(Logger logger) {
        this.logger = logger;
    }

    /**
     * Only "Audio off" or "false" give 0; every other string, including "true", gives 2.
     */
    private KeyValue<?> translateAudioRecording(TypedValue<?> value) {
        int flag;

        if ("Audio off".equals(value.asString()) || "false".equals(value.asString())) {
            flag = 0;
        } else {
            flag = 2;
        }

        return translateKey(new TypedValue<>(4, flag), HDX_AUDIO);
    }

    /**
     * Maps labels to 0, 1 or 2; an unknown label gets 0, the same code as "Automatic".
     */
    private KeyValue<?> translateDisplayOrientation(TypedValue<?> value) {
        int flag;
        switch (value.asString()) {
            case "Automatic":
                flag = 0;
                break;
            case "Portrait mode":
                flag = 1;
                break;
            case "Landscape mode":
                flag = 2;
                break;
            default:
                flag = 0;
        }

        return translateKey(new TypedValue<>(4, flag), HDX_SCREEN_ORIENTATION);
    }

    /**
     * Matching is case-sensitive, so for example "scancode" falls to the default 0, the Unicode
     * code.
     */
    private KeyValue<?> translateInputMode(TypedValue<?> value) {
        int flag;
        switch (value.asString()) {
            case "Unicode":
                flag = 0;
                break;
            case"Scancode":
                flag = 1;
                break;
            default:
                flag = 0;
        }

        return translateKey(new TypedValue<>(4, flag), HDX_INPUT_MODE);
    }

    /**
     * Looks up each string of the set in the key mapping table and ORs its long flag into one
     * mask, e.g. entries with flags 1 and 4 give 5. Entries missing from the table are logged and
     * skipped, and an empty set gives 0.
     */
    private KeyValue<?> translateKeyMap(TypedValue<?> value) {
        Map<String, Long> keyMap = KeyMapPreferences.getKeyMapping();
        long flags = 0;
        for (String key : value.asStringSet()) {
            Long flag = keyMap.get(key);
            if (flag != null) {
                flags |= flag;
            } else {
                logger.w(TAG, "translate: Key definition not found in map: " + key);
            }
        }

        return translateKey(new TypedValue<>(2, flags), HDX_KEYBOARD_MAP);
    }

    /**
     * Maps the four labels to 0–3; unknown labels get 0 like "Automatic".
     */
    private KeyValue<?> translateScreenLayout(TypedValue<?> value) {
        int flag;
        switch (value.asString()) {
            case "Automatic":
                flag = 0;
                break;
            case "Device screen to the right":
                flag = 1;
                break;
            case "Device screen to the left":
                flag = 2;
                break;
            case "Device screen to the bottom":
                flag = 3;
                break;
            default:
                flag = 0;
        }

        return translateKey(new TypedValue<>(4, flag), HDX_SCREEN_LAYOUT);
    }

    /**
     * Maps the level to 0–3, with unknown labels at 0 like "No access".
     */
    private KeyValue<?> translateSdCardAccess(TypedValue<?> value) {
        int flag;
        switch (value.asString()) {
            case "No access":
                flag = 0;
                break;
            case "Full access":
                flag = 1;
                break;
            case "Read access":
                flag = 2;
                break;
            case "Ask every time":
                flag = 3;
                break;
            default:
                flag = 0;
        }
        // Every call sets SD card access enabled to true through IntentHelper, whatever level was
        // mapped, including "No access".
        CitrixApplication application = CitrixApplication.getInstance();
        IntentHelper.setSdCardAccessEnabled(application.getContext(), true);

        return translateKey(new TypedValue<>(4, flag), HDX_SD_CARD_ACCESS_LEVEL);
    }

    /**
     * Codes aren't contiguous: the two optimize labels map to 6 and 7, and unknown labels get 0
     * like "Match server".
     */
    private KeyValue<?> translateSessionResolution(TypedValue<?> value) {
        int flag;
        switch (value.asString()) {
            case "Match server":
                flag = 0;
                break;
            case "Fit screen":
                flag = 1;
                break;
            case "Optimize for high resolution":
                flag = 6;
                break;
            case "Optimize for metro apps":
                flag = 7;
                break;
            default:
                flag = 0;
        }

        return translateKey(new TypedValue<>(4, flag), HDX_SESSION_RESOLUTION);
    }

    /**
     * Unrecognized labels share the fall-through with "TLS v1.1" and get code 2, not the Default
     * code 1.
     */
    private KeyValue<?> translateSslProtocol(TypedValue<?> value) {
        int flag;
        switch (value.asString()) {
            case "Default":
                flag = HDX_SSL_VALUE_DEFAULT;
                break;
            case "NetScaler Compatibility Mode":
                flag = HDX_SSL_VALUE_NETSCALER;
                break;
            case "TLS v1.2":
                flag = HDX_SSL_VALUE_V_1_2;
                break;
            case "TLS v1.1":
            default:
                flag = HDX_SSL_VALUE_V_1_1;
        }

        return translateKey(new TypedValue<>(4, flag), HDX_SSL_PROTOCOL);
    }

    @Override
    public KeyValue<?> translate(String key, TypedValue<?> value) {
        KeyValue<?> result;
        switch (key) {
            case "edtStackParameters":
                result = translateKey(value, HDX_EDT_STACK_PARAMETERS);
                break;
            case "keepscreenOnKey":
                result = translateKey(value, HDX_KEEP_DISPLAY_ON);
                break;
            case "showExtendedKeyboard":
                result = translateKey(value, HDX_ENABLE_EXTENDED_KEYBOARD);
                break;
            case "edtSetting":
                result = translateKey(value, HDX_USER_EDT_SETTING);
                break;
            case "strictcertificatevalidation":
                result = translateKey(value, HDX_STRICT_CERT_VALIDATION);
                break;
            case "floatingWindowKey":
                result = translateKey(value, HDX_FLOATING_WINDOW);
                break;
            case "inputModeKey":
                result = translateInputMode(value);
                break;
            case "screenLayoutKey":
                result = translateScreenLayout(value);
                break;
            case "displayOrientationKey":
                result = translateDisplayOrientation(value);
                break;
            case "sessionResolutionKey":
                result = translateSessionResolution(value);
                break;
            case "key_map":
                result = translateKeyMap(value);
                break;
            case "allowSdCardAccessKey":
                result = translateSdCardAccess(value);
                break;
            case "audioRecordingSettingsKey":
                result = translateAudioRecording(value);
                break;
            case "sslsdkAccessKey":
                result = translateSslProtocol(value);
                break;
            default:
                // Unlisted keys keep both their name and their value.
                result = translateKey(value, key);
        }

        return result;
    }

    /**
     * Common last step of every branch in translate, including the pass-through.
     */
    KeyValue<?> translateKey(TypedValue<?> value, String key) {
        return new KeyValue<>(key, value);
    }
}
