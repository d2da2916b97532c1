/*
 * Static helpers shared across the client: mapping locale and keyboard names to numeric codes,
 * parsing booleans, longs and IPv4 strings, choosing a local IPv4 address, mapping errors to UI
 * strings, applying screen-capture and key-logging protections from profile settings, and reading
 * feature flags. Most lookups pair two arrays by index, so each name array and its code array must
 * keep matching order. lcidByLocale is filled lazily by lcidForLanguage, and isKnownLocale sees an
 * empty map until that first call. closeStream, getUserDirUrl and the first isEdtLossyEnabled call
 * all lock the same class object.
 */
package com.pelvaro.hdx.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import app.analytics.AnalyticsTracker;
import app.resources.ResourceIds;

import com.pelvaro.appprotection.ProtectionModule;
import com.pelvaro.appprotection.ProtectionType;
import com.pelvaro.client.appprotection.AppProtection;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.icaprofile.Profile;
import com.pelvaro.hdx.client.util.TapAnalytics;
import com.pelvaro.hdx.client.util.TapEventName;
import com.pelvaro.util.LogFacade;
import audio.FeatureFlags;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.json.JSONObject;

public abstract class ClientUtil {
    /**
     * Cached result of getUserDirUrl; it may hold null after a failed build, and userDirPending
     * tells that case from "not built yet".
     */
    private static URL userDirUrl;
    private static int launchMode;

    /**
     * All entries are lowercase because callers lowercase their input before the case-sensitive
     * arrayContains check.
     */
    private static final String[] trueStrings = {"true", "t", "1", "yes", "on"};
    private static final String[] falseStrings = {"false", "f", "0", "no", "off"};

    /**
     * Entry i is the language tag for localeIds[i], e.g. "de" at index 11 gives "de-DE" and
     * "ko_KP" gives "ko-KR"; both arrays hold 76 entries.
     */
    private static final String[] localeTags =
            {"en-US", "en-US", "en-US", "en-GB", "en-CA", "en-AU", "ga-IE",
            "fr-FR", "fr-FR", "fr-CA", "fr-CH", "de-DE", "de-DE", "de-AT", "de-CH",
            "es-MX", "es-MX", "es-ES", "bg-BG", "bg-BG", "sv-SE", "sv-SE", "cs-CZ", "cs-CZ", "da-DK", "da-DK",
            "fi-FI", "fi-FI", "hu-HU", "hu-HU", "it-IT", "it-IT", "el-GR", "el-GR", "nl-NL", "nl-BE", "nl-NL",
            "ro-RO", "ro-RO", "ru-RU", "ru-RU", "hr-HR", "hr-HR", "sk-SK", "sk-SK", "tr-TR", "tr-TR", "pt-PT",
            "pt-BR", "pt-PT", "uk-UA", "uk-UA", "be-BY", "be-BY", "sl-SI", "sl-SI", "et-EE", "et-EE", "lv-LV",
            "lv-LV", "pl-PL", "pl-PL", "is-IS", "is-IS", "nb-NO", "nb-NO", "ja-JP", "ja-JP", "ko-KR", "ko-KR",
            "ko-KR", "zh-CN", "zh-CN", "zh-CN", "zh-TW", "zh-CN"};

    /**
     * Searched by localeToTag with case-insensitive comparison; index 0 maps to "en-US".
     */
    private static final String[] localeIds =
            {"(Server Default)", "en", "en_US", "en_GB", "en_CA", "en_AU", "ga_IE", "fr",
            "fr_FR", "fr_CA", "fr_CH", "de", "de_DE", "de_AT", "de_CH", "es", "es_MX", "es_ES",
            "bg", "bg_BG", "sv", "sv_SE", "cs", "cs_CZ", "da", "da_DK", "fi", "fi_FI", "hu", "hu_HU",
            "it", "it_IT", "el", "el_GR", "nl", "nl_BE", "nl_NL", "ro", "ro_RO", "ru", "ru_RU",
            "hr", "hr_HR", "sk", "sk_SK", "tr", "tr_TR", "pt", "pt_BR", "pt_PT", "uk", "uk_UA",
            "be", "be_BY", "sl", "sl_SI", "et", "et_EE", "lv", "lv_LV", "pl", "pl_PL", "is", "is_IS",
            "nb", "nb_NO", "ja", "ja_JP", "ko", "ko_KP", "ko_KR", "zh", "zh_HK", "zh_MO", "zh_TW", "zh_CN"};

    // Keyboard layout codes, indexed like keyboardLayoutNames
    private static final int[] lcids =
            {0x0000, 0x041C, 0x0423, 0x0813, 0x080C, 0x0416, 0x0809, 0x10402, 0x0402, 0x1009,
                    0x10C0C, 0x0C0C, 0x041A, 0x10405, 0x0405, 0x0406, 0x0413, 0x0425, 0x040B,
                    0x040C, 0x10407, 0x0407, 0x30408, 0x10408, 0x40408, 0x20408, 0x50408, 0x0408,
                    0x1040E, 0x040E, 0x040F, 0x1809, 0x10410, 0x0410, 0x0411,
                    0xE0010411, 0xE0010411, 0x0412, 0x080A, 0x10426, 0x0426,
                    0x0427, 0x0414, 0x10415, 0x0415, 0x0816, 0x0418, 0x10419, 0x0419, 0x0C1A, 0x10C1A,
                    0x1041B, 0x041B, 0x0424, 0x1040A, 0x040A, 0x041D, 0x100C, 0x0807, 0x0404,
                    0x1041F, 0x041F, 0x0422, 0x0809, 0x0409, 0x40409, 0x30409, 0x10409, 0x20409};

    /**
     * Only one name is listed, and isJapaneseServerImeOnly compares against it case-insensitively.
     */
    private static final String[] japaneseServerImeOnly =
            {
                    "Japanese (server IME only)",
            };

    /**
     * CASE_INSENSITIVE_ORDER makes lookups ignore case, so "EN_gb" and "en_GB" find the same
     * entry.
     */
    private static TreeMap<String, Integer> lcidByLocale = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Parallel to keyboardTypeCodes; keyboardTypeCode starts its search at index 1, so "(Default)"
     * is never matched and yields 0 through the not-found path.
     */
    private static final String[] keyboardTypeNames =
            {"(Default)", "IBM PC/XT or compatible keyboard",
            "101 Keyboard (Japanese)", "106 Keyboard (Japanese)",
            "NEC PC-9800 on PC98-NX (Japanese)", "NEC PC-9800 on PC98-NX 2 (Japanese)",
            "NEC PC-9800 Windows 95 and 98 (Japanese)", "NEC PC-9800 Windows NT (Japanese)",
            "Japanese Keyboard for 106n (Japanese)", "DEC LK411-JJ Keyboard (Japanese)",
            "DEC LK411-AJ Keyboard (Japanese)"};

    private static final int[] keyboardTypeCodes =
            {0x000000, 0x0C0004, 0x0C0007, 0x020C0007, 0x810F0007, 0x820F0007, 0x830F0007,
            0x840F0007, 0x860C0007, 0x850C0007, 0x870C0007};

    /**
     * Only the seven byte values 0x81 through 0x87 have flags; any other key code returns 0. The
     * case labels are cast to byte because Java bytes are signed, so 0x81 arrives as -127 and
     * would not equal the int literal 0x81.
     */
    public static int getKeyCodeFlags(byte keyCode) {

        int flags = 0;

        switch (keyCode) {
            case (byte) 0x81:
                flags = 0x020D01;
                break;

            case (byte) 0x82:
                flags = 0x020015;
                break;

            case (byte) 0x83:
                flags = 0x010D01;
                break;

            case (byte) 0x84:
                flags = 0x000D01;
                break;

            case (byte) 0x85:
                flags = 0x020017;
                break;

            case (byte) 0x86:
                flags = 0x010002;
                break;

            case (byte) 0x87:
                flags = 0x000017;
                break;
        }

        return flags;
    }

    /**
     * Stays true until the first getUserDirUrl call finishes, whether that call succeeded or not.
     */
    private static boolean userDirPending = true;

    /**
     * Whitelist for loadAllowedClass; a name outside this list is never passed to Class.forName.
     */
    private static final List allowedClassNames =
            Arrays.asList(
                    new String[] {
                        "com.pelvaro.client.Receiver.ui.UIService"
                    });

//---------------------------------------------------------------------------

    public static final String toHexByte(byte b) {

        // OR-ing with 0x100 forces three hex digits so substring(1) keeps two with a leading zero:
        // 0x0A gives "10a" then "0a", and -1 gives "1ff" then "ff"; output is lowercase.
        String hex = Integer.toString(0x100 | (b & 0xFF), 16);
        return hex.substring(1);

    } // toHexByte

//---------------------------------------------------------------------------

    public static int localeToLcid(String locale, boolean returnDefault) {

        // Index 0 is "(Server Default)" and is skipped
        for (int i = 1; i < keyboardLayoutNames.length; i++) {
            // Keyboard layout names compare case-insensitively; the index of the match picks the
            // code from lcids.
            if (locale.equalsIgnoreCase(keyboardLayoutNames[i])) {
                return lcids[i];
            }
        }

        // A name with no match, including "(Server Default)", yields 0x0409 when returnDefault is
        // set and 0 otherwise; no entry reachable by the loop is 0, so 0 reliably means "not
        // found".
        return returnDefault ? 0x0409 : 0;

    } // localeToLcid

//---------------------------------------------------------------------------

    public static int localeToLcidMasked(String locale, boolean returnDefault) {

        // The mask clears the top four bits, e.g. 0xE0010411 becomes 0x00010411, while codes below
        // 0x10000000 such as 0x0409 pass unchanged.
        return localeToLcid(locale, returnDefault) & 0x0FFFFFFF;

    } // localeToLcidMasked

//---------------------------------------------------------------------------

    public static int lcidForLanguage(String locale) {

        int lcid = 0x0409; // default to "en-US"

        // The table is filled only while the map is empty, which in practice means on the first
        // call; isKnownLocale depends on this fill having happened.
        if (lcidByLocale.isEmpty()) {

            lcidByLocale.put("(Server Default)", 0x0409);
            lcidByLocale.put("en", 0x0409);
            lcidByLocale.put("en_US", 0x0409);
            lcidByLocale.put("en_GB", 0x0809);
            lcidByLocale.put("en_CA", 0x0409);
            lcidByLocale.put("en_AU", 0x0409);
            lcidByLocale.put("ga", 0x1809);
            lcidByLocale.put("ga_IE", 0x1809);
            lcidByLocale.put("fr", 0x040C);
            lcidByLocale.put("fr_FR", 0x040C);
            lcidByLocale.put("fr_CA", 0x1009);
            lcidByLocale.put("fr_CH", 0x100C);
            lcidByLocale.put("de", 0x0407);
            lcidByLocale.put("de_DE", 0x0407);
            lcidByLocale.put("de_AT", 0x0407);
            lcidByLocale.put("de_CH", 0x0807);
            lcidByLocale.put("es", 0x080A);
            lcidByLocale.put("es_MX", 0x080A);
            lcidByLocale.put("es_ES", 0x040A);
            lcidByLocale.put("bg", 0x0402);
            lcidByLocale.put("bg_BG", 0x0402);
            lcidByLocale.put("sv", 0x041D);
            lcidByLocale.put("sv_SE", 0x041D);
            lcidByLocale.put("cs", 0x0405);
            lcidByLocale.put("cs_CZ", 0x0405);
            lcidByLocale.put("da", 0x0406);
            lcidByLocale.put("da_DK", 0x0406);
            lcidByLocale.put("fi", 0x040B);
            lcidByLocale.put("fi_FI", 0x040B);
            lcidByLocale.put("hu", 0x040E);
            lcidByLocale.put("hu_HU", 0x040E);
            lcidByLocale.put("it", 0x0410);
            lcidByLocale.put("it_IT", 0x0410);
            lcidByLocale.put("el", 0x0408);
            lcidByLocale.put("el_GR", 0x0408);
            lcidByLocale.put("nl", 0x20409);
            lcidByLocale.put("nl_BE", 0x0813);
            lcidByLocale.put("nl_NL", 0x20409);
            lcidByLocale.put("ro", 0x10418);
            lcidByLocale.put("ro_RO", 0x10418);
            lcidByLocale.put("ru", 0x0419);
            lcidByLocale.put("ru_RU", 0x0419);
            lcidByLocale.put("hr", 0x041A);
            lcidByLocale.put("hr_HR", 0x041A);
            lcidByLocale.put("sk", 0x041B);
            lcidByLocale.put("sk_SK", 0x041B);
            lcidByLocale.put("tr", 0x1041F);
            lcidByLocale.put("tr_TR", 0x1041F);
            lcidByLocale.put("pt", 0x0416);
            lcidByLocale.put("pt_BR", 0x0416);
            lcidByLocale.put("pt_PT", 0x0816);
            lcidByLocale.put("uk", 0x0422);
            lcidByLocale.put("uk_UA", 0x0422);
            lcidByLocale.put("be", 0x0423);
            lcidByLocale.put("be_BY", 0x0423);
            lcidByLocale.put("sl", 0x0424);
            lcidByLocale.put("sl_SI", 0x0424);
            lcidByLocale.put("et", 0x0425);
            lcidByLocale.put("et_EE", 0x0425);
            lcidByLocale.put("lv", 0x20426);
            lcidByLocale.put("lv_LV", 0x20426);
            lcidByLocale.put("pl", 0x0415);
            lcidByLocale.put("pl_PL", 0x0415);
            lcidByLocale.put("is", 0x040F);
            lcidByLocale.put("is_IS", 0x040F);
            lcidByLocale.put("nb", 0x0414);
            lcidByLocale.put("nb_NO", 0x0414);
            lcidByLocale.put("ja", 0x0411);
            lcidByLocale.put("ja_JP", 0x0411);
            lcidByLocale.put("ko", 0x0412);
            lcidByLocale.put("ko_KP", 0x0412);
            lcidByLocale.put("ko_KR", 0x0412);
            lcidByLocale.put("zh", 0x0804);
            lcidByLocale.put("zh_HK", 0x0804);
            lcidByLocale.put("zh_MO", 0x0804);
            lcidByLocale.put("zh_TW", 0x0404);
            lcidByLocale.put("zh_CN", 0x0804);
        }

        if (locale != null) {
            // A null locale keeps the default, and an unknown name also returns 0x0409, so "en"
            // and an unknown name give the same result; isKnownLocale tells them apart.
            lcid = lcidByLocale.getOrDefault(locale, 0x0409);
        }

        return lcid;

    } // lcidForLanguage

//---------------------------------------------------------------------------

    private static final String[] keyboardLayoutNames =
            {"(Server Default)", "Albanian",
                "Belarusian", "Belgian Dutch", "Belgian French",
                "Brazilian (ABNT)", "British", "Bulgarian (Latin)", "Bulgarian",
                "Canadian English (Multilingual)", "Canadian French (Multilingual)",
                "Canadian French", "Croatian", "Czech (QWERTY)", "Czech", "Danish",
                "Dutch", "Estonian", "Finnish",
                "French", "German (IBM)", "German",
                "Greek (220) Latin", "Greek (220)", "Greek (319) Latin",
                "Greek (319)", "Greek Latin", "Greek", "Hungarian 101-Key", "Hungarian", "Icelandic",
                "Irish", "Italian (142)", "Italian", "Japanese (client IME only)", "Japanese (server IME only)",
                "Japanese (client and server IME)", "Korean", "Latin American", "Latvian (QWERTY)",
                "Latvian", "Lithuanian", "Norwegian", "Polish (214)", "Polish (Programmers)", "Portuguese",
                "Romanian", "Russian (Typewriter)", "Russian", "Serbian (Cyrillic)", "Serbian (Latin)",
                "Slovak (QWERTY)", "Slovak", "Slovenian", "Spanish Variation", "Spanish", "Swedish",
                "Swiss French", "Swiss German", "Taiwan", "Turkish (F)", "Turkish (Q)", "Ukrainian",
                "United Kingdom", "US", "US-Dvorak for Right hand", "US-Dvorak for left hand",
                "US-Dvorak", "US-International",
            };


//---------------------------------------------------------------------------

    public static String localeToTag(String locale) {

        // Case-insensitive linear search over localeIds; the same index into localeTags gives the
        // result, e.g. "ZH_tw" returns "zh-TW".
        for (int i = 0; i < localeIds.length; i++) {
            if (locale.equalsIgnoreCase(localeIds[i])) {
                return localeTags[i];
            }
        }

        // Any name not in localeIds, such as "xx", falls back to "en-US"; a null locale throws
        // before reaching this line.
        return "en-US";

    } // localeToTag

//---------------------------------------------------------------------------

    public static int keyboardTypeCode(String keyboardType) {

        // keyboardTypeNames and keyboardTypeCodes both hold 11 entries, so index i is always valid
        // in both.
        for (int i = 1; i < keyboardTypeNames.length; i++) {
            if (keyboardType.equalsIgnoreCase(keyboardTypeNames[i])) {
                return keyboardTypeCodes[i];
            }
        }

        return 0;

    } // keyboardTypeCode

//---------------------------------------------------------------------------

    // Copies every key of source into target; returns null on failure.
    public static JSONObject mergeJSONObjects(JSONObject target, JSONObject source) {

        // target is changed in place and also returned; a key already present in target is
        // overwritten with the value from source.
        try {
            Iterator keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                target.put(key, source.get(key));
            }
            return target;
        }
        catch (Exception ex) {
            LogFacade.logError("Util", "Exception in mergeJSONObjects : " + ex.toString());
            // Keys copied before the failure stay in target even though the caller receives null.
            return null;
        }

    } // mergeJSONObjects

//---------------------------------------------------------------------------

    public static final boolean arrayContains(String item, String[] array) {

        // Scans the whole array until the first match; an empty array returns false.
        boolean ret = false;
        for (int i = 0; i < array.length; i++) {
            // A null item never matches, and equals makes the match case-sensitive, which is why
            // parseBoolean lowercases first.
            if (item != null && item.equals(array[i])) {
                ret = true;
                break;
            }
        }

        return ret;

    } // arrayContains

//---------------------------------------------------------------------------

    public static final boolean isJapaneseServerImeOnly(String keyboardLayoutName) {
        // Case-insensitive match against the single entry in japaneseServerImeOnly.
        for (int i = 0; i < japaneseServerImeOnly.length; i++) {
            if (keyboardLayoutName.equalsIgnoreCase(japaneseServerImeOnly[i])) {
                return true;
            }
        }
        return false;
    } // isJapaneseServerImeOnly

//---------------------------------------------------------------------------

    private static String stripPortSuffix(String ipAddrAndPort) {
        int lastColon = ipAddrAndPort.lastIndexOf(':');

        if (lastColon < 0) {
            return ipAddrAndPort;
        }

        String address = ipAddrAndPort.substring(0, lastColon);
        return address;
    } // stripPortSuffix

//---------------------------------------------------------------------------

    public static Class loadAllowedClass(String className) {

        // Stays null when the name is not whitelisted or the class cannot be found; both cases are
        // logged rather than thrown.
        Class klass = null;

        try {
            if (allowedClassNames.contains(className)) {
                klass = Class.forName(className);
            }
            else {
                LogFacade.logError("Util", "Not allowed : " + className);
            }
        }
        catch (ClassNotFoundException ex) {
            LogFacade.logError("Util", "Class not found error : " + LogFacade.describeThrowable(ex));
        }

        return klass;

    } // loadAllowedClass

//---------------------------------------------------------------------------

    public static synchronized URL getUserDirUrl() {

        // The first call builds a file: URL from the user.dir system property, e.g. "/data" gives
        // "file:/data"; later calls return the cached result.
        if (userDirPending) {

            try {
                userDirUrl = new URL("file:" + System.getProperty("user.dir"));
            }
            catch (MalformedURLException | SecurityException ignored) {
                userDirUrl = null;
            }
            finally {
                // Clearing the flag in finally means a failed build caches null, and no later call
                // tries again.
                userDirPending = false;
            }

        }

        return userDirUrl;

    } // getUserDirUrl

//---------------------------------------------------------------------------

    private static boolean isAllZero(byte[] address) {

        // Null input returns false, while an empty array returns true because the loop never finds
        // a nonzero byte.
        boolean isAllZero = false;

        if (address != null) {
            isAllZero = true;

            for (byte b : address) {
                if (b != 0) {
                    isAllZero = false;
                    break;
                }
            }
        }

        return isAllZero;

    } // isAllZero

//---------------------------------------------------------------------------

    static boolean isPrivate192168(InetAddress address) {

        // Copies only the first four bytes; shown callers pass Inet4Address values, whose address
        // is exactly four bytes.
        byte[] bytes = new byte[4];

        System.arraycopy(address.getAddress(), 0, bytes, 0, 4);

        // The literals are cast to byte because the address bytes are signed; 192 and 168 are
        // stored as -64 and -88.
        return bytes[0] == (byte) 192 && bytes[1] == (byte) 168;

    } // isPrivate192168

//---------------------------------------------------------------------------

    public static byte[] getLocalIpv4Address() {

        byte[] address = new byte[4];

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface netInterface = interfaces.nextElement();

                // Reset for each interface, so a 192.168 address is only considered together with
                // the interface it came from.
                byte[] address192_168 = new byte[4];
                boolean have192_168 = false;

                Enumeration<InetAddress> addresses = netInterface.getInetAddresses();

                while (addresses.hasMoreElements()) {
                    InetAddress inetAddress = addresses.nextElement();

                    // Loopback and IPv6 addresses are skipped; every other IPv4 address goes to
                    // one of two slots.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        if (isPrivate192168(inetAddress)) {
                            System.arraycopy(inetAddress.getAddress(), 0, address192_168, 0, 4);
                            have192_168 = true;
                        }
                        else {
                            // Each later non-192.168 address overwrites the previous one, so the
                            // last one found across all interfaces wins.
                            System.arraycopy(inetAddress.getAddress(), 0, address, 0, 4);
                        }
                    }
                }

                // A 192.168.x.x address is used only when no other IPv4 address was found.
                if (isAllZero(address) && have192_168) {
                    System.arraycopy(address192_168, 0, address, 0, 4);
                }

            } // while

        }
        catch (SocketException ex) {
            LogFacade.logError("Util", "Error message : " + LogFacade.describeThrowable(ex));
            // On failure the caller gets null, not the all-zero array, so callers must handle
            // both.
            address = null;
        }

        return address;

    } // getLocalIpv4Address

//---------------------------------------------------------------------------

    public static String getErrorTitle(Throwable error, Activity parentActivity) {
        // A missing activity yields null here, whereas getErrorDetail returns an empty string for
        // the same case.
        if (parentActivity == null) return null;

        String title;

        // Checks run from specific to general; IOException and InterruptedException are tested
        // before RuntimeException, and anything else, such as an Error, falls through to
        // otherError.
        if (error == null) {
            title = parentActivity.getString(ResourceIds.errorNoCause);
        }
        else if (error instanceof IOException) {
            title = parentActivity.getString(ResourceIds.ioErrorTitle);
        }
        else if (error instanceof InterruptedException) {
            title = parentActivity.getString(ResourceIds.interruptedError);
        }
        else if (error instanceof RuntimeException) {
            title = parentActivity.getString(ResourceIds.runtimeError);
        }
        else {
            title = parentActivity.getString(ResourceIds.otherError);
        }

        return title;

    } // getErrorTitle

//---------------------------------------------------------------------------

    public static String getErrorDetail(Throwable error, Activity parentActivity) {
        // Uses the same branch order as getErrorTitle; only the IOException case uses a different
        // string from its title counterpart.
        if (parentActivity == null) return "";

        String detail;

        if (error == null) {
            detail = parentActivity.getString(ResourceIds.errorNoCause);
        }
        else if (error instanceof IOException) {
            detail = parentActivity.getString(ResourceIds.ioErrorDetail);
        }
        else if (error instanceof InterruptedException) {
            detail = parentActivity.getString(ResourceIds.interruptedError);
        }
        else if (error instanceof RuntimeException) {
            detail = parentActivity.getString(ResourceIds.runtimeError);
        }
        else {
            detail = parentActivity.getString(ResourceIds.otherError);
        }

        return detail;

    } // getErrorDetail

//---------------------------------------------------------------------------

    public static int nextRandomInt() {
        // Produces a value in the range 1 to Integer.MAX_VALUE - 1 in almost every case, because
        // nextRandomIntBelow redraws a 0 once.
        return nextRandomIntBelow(Integer.MAX_VALUE);
    } // nextRandomInt

//---------------------------------------------------------------------------

    public static int nextRandomIntBelow(int max) {

        // SecureRandom may return 0, but never a negative value.
        int num = new SecureRandom().nextInt(max);

        // Only one redraw is made, so a second 0 is returned as is; max must be positive or
        // SecureRandom.nextInt throws IllegalArgumentException.
        if (num == 0) {
            // This should rarely happen.
            num = new SecureRandom().nextInt(max);
        }

        // A new SecureRandom is created for each draw rather than shared between calls.
        return num;

    } // nextRandomIntBelow

//---------------------------------------------------------------------------

    public static String nowMillisString() {
        // Milliseconds since the Unix epoch, written as a decimal string.
        long time = Instant.now().toEpochMilli();
        return Long.toString(time);
    } // nowMillisString

//---------------------------------------------------------------------------

    public static String nowIsoString() {
        // Instant.toString gives ISO-8601 in UTC with a trailing Z.
        return Instant.now().toString();
    } // nowIsoString

//---------------------------------------------------------------------------

    public static void logAppProtectionEvent(String param1,String param2) {
        // Sends both values as event parameters under the event name "App Protection".
        Map<String, String> params = new HashMap<>();
        params.put("Param1", param1);
        params.put("Param2", param2);
        AnalyticsTracker.getInstance().trackEvent("App Protection", params);
    } // logAppProtectionEvent

//---------------------------------------------------------------------------

    public static void applyAppProtection(
            Profile profile, AppProtection appProtection, boolean performAntiCapture, boolean performAntiKeyLogging,
            Consumer<Throwable> errorListener) {

        // Both stay false if reading the profile fails, so no protection is applied in that case.
        boolean enableScreenCapture = false;
        boolean enableKeyLogging = false;

        try
        {
            enableScreenCapture = Profile.ProfileValues.getBoolean2(profile,
                    "AppProtectionScreenCapture",
                    false);

            enableKeyLogging = Profile.ProfileValues.getBoolean2(profile,
                    "AppProtectionKeyLogging",
                    false);
        }
        catch (NullPointerException e) {
            // A null profile or other null-pointer failure is reported to errorListener and not
            // rethrown; if only the second read fails, the first value is kept.
            errorListener.accept(e);
        }

        boolean hasAntiCapture = false;
        // Each protection requires both the caller's request and the profile setting; either one
        // being false skips it.
        if (performAntiCapture && enableScreenCapture) {

            TapAnalytics.sendNamedEvent(TapEventName.FEATURE_SECURITY_APP_PROTECTION);
            appProtection.applyProtection(ProtectionModule.HDX_SESSION_SCREEN, ProtectionType.ANTI_SCREEN_CAPTURE);
            hasAntiCapture = true;
        }

        boolean hasKeyLogging = false;
        // Key-logging protection also applies the ACCESSIBILITY and DEVELOPER_OPTIONS types, and a
        // second analytics event is sent if both protections are enabled.
        if (performAntiKeyLogging && enableKeyLogging) {

            TapAnalytics.sendNamedEvent(TapEventName.FEATURE_SECURITY_APP_PROTECTION);
            appProtection.applyProtection(ProtectionModule.HDX_SESSION_SCREEN, ProtectionType.ANTI_KEY_LOGGING);
            appProtection.applyProtection(ProtectionModule.HDX_SESSION_SCREEN, ProtectionType.ACCESSIBILITY);
            appProtection.applyProtection(ProtectionModule.HDX_SESSION_SCREEN, ProtectionType.DEVELOPER_OPTIONS);
            hasKeyLogging = true;
        }

        // Log App Protection (ScreenCapture and KeyLogging settings) as analytics event
        String label = appProtectionLabel(hasAntiCapture, hasKeyLogging);
        // The label event is logged on every call, including when nothing was applied, in which
        // case the label is "App_Protection_Disabled".
        logAppProtectionEvent("Protection_For_HDX", label);
    } // applyAppProtection

//---------------------------------------------------------------------------

    public static String appProtectionLabel(boolean hasAntiCapture, boolean hasKeyLogging) {

        // Four outcomes: both flags, only anti-capture, only key logging, or neither, which keeps
        // the initial "Disabled" label.
        String label = "App_Protection_Disabled";

        if (hasAntiCapture && hasKeyLogging) {
            label = "App_Protection_Both_Enabled";
        } else if (hasAntiCapture) {
            label = "App_Protection_Anti_Screen_Capture_Enabled";
        } else if (hasKeyLogging) {
            label = "App_Protection_Anti_Key_Logging_Enabled";
        }

        return label;
    } // appProtectionLabel

//---------------------------------------------------------------------------

    public static boolean isPersonalProfileDisabled(Context applicationContext) {
        // Reads a private preferences file; a missing file or key gives false.
        SharedPreferences cwasharedPreferences = applicationContext.getSharedPreferences("CitrixAppData",
                Context.MODE_PRIVATE);

        return cwasharedPreferences.getBoolean("disableCWAOnPersonalProfile", false);
    } // isPersonalProfileDisabled

//---------------------------------------------------------------------------

    public static boolean isKnownLocale(String localeName) {

        // Returns false for every name until lcidForLanguage has filled the map; after that,
        // matching ignores case.
        return lcidByLocale.containsKey(localeName);

    } // isKnownLocale

//---------------------------------------------------------------------------

    public static boolean isValidIpv4Address(String virtualChannelSubnetAddr) {

        String ipAddress = stripPortSuffix(virtualChannelSubnetAddr);
        // StringTokenizer skips empty segments between consecutive dots.
        StringTokenizer st = new StringTokenizer(ipAddress, ".");

        int i = 0;

        // The loop exits early on a missing token, a non-number or a value outside 0 to 255,
        // leaving i below 4.
        for (i = 0; i < 4; i++) {

            try {
                if (st.hasMoreTokens())
                {
                    int num = Integer.parseInt(st.nextToken());
                    if (num < 0 || num > 255) {
                        break;
                    }
                }
                else {
                    break;
                }

            } catch (NumberFormatException ex) {
                break;
            }

        }

        if (i < 4 || st.hasMoreTokens()) {

            return false;

        } else {

            return true;

        }

    } // isValidIpv4Address

//---------------------------------------------------------------------------

    /**
     * Cached value for EDT lossy enabled feature flag. Initialized on first call to {@link #isEdtLossyEnabled()}.
     * Volatile + DCL ensures only one LD call for the lifetime of the app.
     */
    private static volatile Boolean edtLossyCache = null;

    /**
     * The flag value read on the first call is kept for the rest of the process, so later flag
     * changes are not seen until restart.
     */
    public static boolean isEdtLossyEnabled() {
        // The unlocked check skips the lock once the cache is set; the second check inside the
        // lock stops a thread that was waiting from reading the flag again.
        if (edtLossyCache == null) {
            synchronized (ClientUtil.class) {
                if (edtLossyCache == null) {
                    // Initialize from LD only on first call
                    Context ctx = SessionManager.getInstance().getContext();
                    // Requires SessionManager to already hold a context, and the flag defaults to
                    // false when it has no value.
                    boolean edtLossyEnabled = (boolean) FeatureFlags.getInstance().getBoolean(
                            ctx.getString(ResourceIds.edtLossyFlagKey), false);
                    LogFacade.logVerbose("EDTLossy", "isEDTLossyEnabled (cached): " + edtLossyEnabled);
                    edtLossyCache = edtLossyEnabled;
                }
            }
        }
        // The cache is non-null here and is unboxed to a primitive boolean.
        return edtLossyCache;
    } // isEdtLossyEnabled

//---------------------------------------------------------------------------

    /**
     * Returns true for both null and empty strings.
     */
    public static boolean isNullOrEmpty(String str) {
        // A string of only spaces has nonzero length and so counts as non-empty.
        return str == null || str.length() == 0;
    } // isNullOrEmpty

//---------------------------------------------------------------------------

    public static final boolean parseBoolean(String s, boolean defaultValue) {

        // The default is kept for null input and for any word not in either list, e.g. "maybe".
        boolean value = defaultValue;

        if (s != null) {

            // Lowercasing makes "YES" and "Off" match the lowercase word lists.
            String ls = s.toLowerCase();
            if (arrayContains(ls, trueStrings)) {
                value = true;
            }
            else if (arrayContains(ls, falseStrings)) {
                value = false;
            }
        }

        return value;

    } // parseBoolean

//---------------------------------------------------------------------------

    public static final long parseLongOrDefault(String s, int radix, long defaultValue) {

        // Returned unchanged for null input or any parse failure.
        long value = defaultValue;

        if (s != null) {

            // We handle the case where radix == 16: hex prefixes 0x and 0X.

            if ((radix == 16)                   // 16 decimal == 0x10 hex.
                    && (s.length() > 2)
                    && (s.startsWith("0x") || s.startsWith("0X"))) {
                // "0x1F" with radix 16 becomes "1F" and parses to 31; "0x" alone is not stripped
                // and fails, and "-0x1F" keeps its prefix and also fails.
                s = s.substring(2, s.length()); // Skip over the 0x|0X prefix.
            }

            try {
                // Catching Throwable turns every parse error, including a radix out of range, into
                // the default.
                value = Long.parseLong(s, radix);
            }
            catch (Throwable ignored) {
            }
        }

        return value;

    } // parseLongOrDefault

//---------------------------------------------------------------------------

    /**
     * Parses the string as a Boolean instance.
     *
     * @param s  The string to be parsed.
     * @return TRUE or FALSE for a recognized true or false word (case-insensitive); otherwise null.
     */
    public static final Boolean parseBooleanOrNull(String s) {

        // Unlike parseBoolean, an unrecognized or null input gives null instead of a fallback
        // value.
        Boolean value = null;

        if (s != null) {

            String ls = s.toLowerCase();
            if (arrayContains(ls, trueStrings)) {
                value = Boolean.TRUE;
            }
            else if (arrayContains(ls, falseStrings)) {
                value = Boolean.FALSE;
            }
        }

        return value;

    } // parseBooleanOrNull

//---------------------------------------------------------------------------

    public static void closeStream(InputStream mInputStream) {
        // Holds the class lock while closing, so it waits for getUserDirUrl or the first
        // isEdtLossyEnabled call if either is running.
        synchronized (ClientUtil.class) {
            try {
                mInputStream.close();
            } catch (IOException ex) {
                LogFacade.logError("Util", "Error message : " + LogFacade.describeThrowable(ex));
            }
        }
    } // closeStream

//---------------------------------------------------------------------------

    /**
     * Calls Closeable.close() followed by the afterClose array of
     * Runnable.run() tasks; ensuring that all tasks are run in the face of
     * any Exceptions caught during the Closeable.close() call.
     *
     * @param closeable The Closeable to be closed().
     * @param logSink Log data to the sink.
     * @param afterClose An array of Runnable tasks.
     */
    private static void closeAndRun(Closeable closeable, LogHelper.LogSink logSink,
                                    Runnable[] afterClose) {
        // A null closeable is skipped, but the afterClose tasks still run.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ex) {
            // An IOException is logged to logSink and swallowed; any other exception from close
            // propagates after the tasks in finally have run.
            logSink.log("Failed to close - " + ex.getMessage());
        }
        finally {

            if (afterClose != null) {

                // Tasks run in array order; if one throws, the tasks after it do not run.
                for (Runnable afterCloseTask : afterClose) {
                    afterCloseTask.run();
                }
            }
        }

    } // closeAndRun

//---------------------------------------------------------------------------

    /**
     * Creates a Runnable task that will call closeable.close() when run() the
     * Runnable instance then afterClose.run()s wrapped Runnable task(s);
     * ensuring the afterClose tasks always run in the face of Exceptions
     * upon closing the Closeable.
     */
    public static Runnable createCloseTask(Closeable closeable, LogHelper.LogSink logSink,
                                           Runnable... afterClose) {
        // Nothing is closed until the returned Runnable runs, and each further run closes again
        // and repeats the tasks.
        return () -> closeAndRun(closeable, logSink, afterClose);
    } // createCloseTask

//---------------------------------------------------------------------------

    public static void setLaunchMode(int mode) {
        // Stored in a plain static field without synchronization.
        launchMode = mode;
    } // setLaunchMode

//---------------------------------------------------------------------------

    public static void exitProcess(int status) {

        // Terminates the whole process; this call does not return normally.
        System.exit(status);

    } // exitProcess

//---------------------------------------------------------------------------

    public static boolean isFeatureFlagEnabled(Context applicationContext) {
        // Read on every call with a default of false, unlike isEdtLossyEnabled, which caches its
        // flag.
        Boolean isFeatureFlagEnabled = (boolean) FeatureFlags.getInstance().getBoolean(
                applicationContext.getString(ResourceIds.featureFlagKey),
                false);

        return isFeatureFlagEnabled;
    } // isFeatureFlagEnabled

//---------------------------------------------------------------------------

    public static boolean isWficaRunning(Context applicationContext) {
        // Looks for a process named "<package name>:wfica" in the running app processes.
        return  isProcessRunning(applicationContext,"wfica");
    } // isWficaRunning

//---------------------------------------------------------------------------

    public static boolean isProcessRunning(Context mContext,String processName) {
        // A missing ActivityManager or an empty process list answer false rather than throwing.
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        if (manager == null) return false;

        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();

        if (processes == null) return false;

        // Builds the name of a private process of this app, which takes the form of the package
        // name, a colon and the process suffix.
        String wficaProcess = mContext.getPackageName() + ":" + processName;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Process names are trimmed and compared case-insensitively.
            if (process.processName.trim().equalsIgnoreCase(wficaProcess)) {
                return true;
            }
        }
        return false;
    } // isProcessRunning

//---------------------------------------------------------------------------

    public static boolean shouldAllowSession(boolean isConnected, boolean isAllowConsecutiveLaunch,int transportProtocol) {
        // A session needs a connection, and when consecutive launch is not allowed,
        // transportProtocol must not be 2: connected with protocol 2 and no consecutive launch
        // gives false, while protocol 1 gives true.
        return   isConnected
                && (isAllowConsecutiveLaunch || transportProtocol != 2);
    } // shouldAllowSession

//---------------------------------------------------------------------------

    private static volatile boolean subchannelReady = false;

    /**
     * Records the outcome of the latest subchannel creation; a later failure resets the ready
     * state to false.
     */
    public static void onSubchannelCreated(boolean isSucceeded) {
        if (isSucceeded) {
            LogFacade.logVerbose("Util", "Subchannel creation is success.");
        } else {
            LogFacade.logVerbose("Util", "Subchannel creation failed.");
        }
        // The field is volatile, so a value written here is visible to threads calling
        // isSubchannelReady.
        subchannelReady = isSucceeded;

    } // onSubchannelCreated

    /**
     * Reports false until a successful creation has been recorded.
     */
    public static boolean isSubchannelReady(){
        return subchannelReady;
    } // isSubchannelReady

//---------------------------------------------------------------------------

    public static final boolean isAlwaysEnabled(){
        // Returns a constant true regardless of any setting.
        return true;
    } // isAlwaysEnabled

//---------------------------------------------------------------------------

    public static void restartApp(Context mContext) {
        // Finds this app's own launch intent and restarts its task from the launcher activity.
        PackageManager packageManager = mContext.getPackageManager();
        String packageName = mContext.getPackageName();
        LogFacade.logVerbose("Util", "Package name:"+ packageName);
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        ComponentName componentName = intent.getComponent();
        // makeRestartActivityTask builds an intent that clears the current task and starts the
        // given component as its new root.
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        mContext.startActivity(mainIntent);
    } // restartApp

//---------------------------------------------------------------------------

    /**
     * Determines whether TLS Upgrade feature is enabled
     * @return true for TLS Upgrade Enabled, else false
     */
    public static boolean isTlsUpgradeEnabled() {
        // Requires SessionManager to already hold a context.
        Context ctx = SessionManager.getInstance().getContext();
        // Unlike the other flags here, this one defaults to true, and it is read on every call.
        boolean isTlsUpgradeEnabled = FeatureFlags.getInstance().getBoolean(
                ctx.getString(ResourceIds.tlsUpgradeFlagKey), true);
        LogFacade.logVerbose("Util", "TLS Upgrade LD Flag:" + isTlsUpgradeEnabled);
        return isTlsUpgradeEnabled;
    } // isTlsUpgradeEnabled

//---------------------------------------------------------------------------
} // class ClientUtil
