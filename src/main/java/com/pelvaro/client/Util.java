package com.pelvaro.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import com.pelvaro.client.FeatureFlag.HdxFeatureFlagManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.json.JSONObject;

public final class Util {
    public static final int CLIENT_NAME_LENGTH = 20;
    private static final int DEFAULT_KEYBOARD_TYPE = 0;
    private static final int InitialAllocSize = 128;
    public static final int SERVER_DEFAULT_KEYBOARD = 0;
    public static final int SERVER_DEFAULT_KEYBOARD_IME = 1033;
    public static final String SERVER_DEFAULT_LOCALEKBCODE = "en-US";
    private static URL codebase;
    private static final String[] trueStrings = { "true", "t", "1", "yes", "on" };
    private static final String[] falseStrings = { "false", "f", "0", "no", "off" };
    private static final String kbLayouts[] = { "(Server Default)", "Albanian", "Belarusian", "Belgian Dutch",
            "Belgian French", "Brazilian (ABNT)", "British", "Bulgarian (Latin)", "Bulgarian", "Canadian English (Multilingual)",
            "Canadian French (Multilingual)", "Canadian French", "Croatian", "Czech (QWERTY)", "Czech", "Danish", "Dutch", "Estonian",
            "Finnish", "French", "German (IBM)", "German", "Greek (220) Latin", "Greek (220)", "Greek (319) Latin",
            "Greek (319)", "Greek Latin", "Greek", "Hungarian 101-Key", "Hungarian", "Icelandic", "Irish", "Italian (142)", "Italian",
            "Japanese (client IME only)", "Japanese (server IME only)", "Japanese (client and server IME)", "Korean",
            "Latin American", "Latvian (QWERTY)", "Latvian", "Lithuanian", "Norwegian", "Polish (214)", "Polish (Programmers)",
            "Portuguese", "Romanian", "Russian (Typewriter)", "Russian", "Serbian (Cyrillic)", "Serbian (Latin)",
            "Slovak (QWERTY)", "Slovak", "Slovenian", "Spanish Variation", "Spanish", "Swedish", "Swiss French", "Swiss German",
            "Taiwan", "Turkish (F)", "Turkish (Q)", "Ukrainian", "United Kingdom", "US", "US-Dvorak for Right hand",
            "US-Dvorak for left hand", "US-Dvorak", "US-International" };
    /**
     * Entry i belongs to kbLayoutsForIME[i], the IME locale names further down, not to kbLayouts;
     * keep both arrays the same length and in the same order.
     */
    private static final String localeKbCode[] = { "en-US", "en-US", "en-US", "en-GB", "en-CA", "en-AU", "ga-IE", "fr-FR",
            "fr-FR", "fr-CA", "fr-CH", "de-DE", "de-DE", "de-AT", "de-CH", "es-MX", "es-MX", "es-ES", "bg-BG", "bg-BG", "sv-SE",
            "sv-SE", "cs-CZ", "cs-CZ", "da-DK", "da-DK", "fi-FI", "fi-FI", "hu-HU", "hu-HU", "it-IT", "it-IT", "el-GR", "el-GR",
            "nl-NL", "nl-BE", "nl-NL", "ro-RO", "ro-RO", "ru-RU", "ru-RU", "hr-HR", "hr-HR", "sk-SK", "sk-SK", "tr-TR", "tr-TR",
            "pt-PT", "pt-BR", "pt-PT", "uk-UA", "uk-UA", "be-BY", "be-BY", "sl-SI", "sl-SI", "et-EE", "et-EE", "lv-LV", "lv-LV",
            "pl-PL", "pl-PL", "is-IS", "is-IS", "nb-NO", "nb-NO", "ja-JP", "ja-JP", "ko-KR", "ko-KR", "ko-KR", "zh-CN", "zh-CN",
            "zh-CN", "zh-TW", "zh-CN" };
    /**
     * Matched case-insensitively against IME locale names; entry i gives kbLayoutCodesForIME[i]
     * and localeKbCode[i].
     */
    private static final String[] kbLayoutsForIME = { "(Server Default)", "en", "en_US", "en_GB", "en_CA", "en_AU", "ga_IE", "fr",
            "fr_FR", "fr_CA", "fr_CH", "de", "de_DE", "de_AT", "de_CH", "es", "es_MX", "es_ES", "bg", "bg_BG", "sv", "sv_SE", "cs",
            "cs_CZ", "da", "da_DK", "fi", "fi_FI", "hu", "hu_HU", "it", "it_IT", "el", "el_GR", "nl", "nl_BE", "nl_NL", "ro",
            "ro_RO", "ru", "ru_RU", "hr", "hr_HR", "sk", "sk_SK", "tr", "tr_TR", "pt", "pt_BR", "pt_PT", "uk", "uk_UA", "be",
            "be_BY", "sl", "sl_SI", "et", "et_EE", "lv", "lv_LV", "pl", "pl_PL", "is", "is_IS", "nb", "nb_NO", "ja", "ja_JP", "ko",
            "ko_KP", "ko_KR", "zh", "zh_HK", "zh_MO", "zh_TW", "zh_CN" };
    /**
     * Parallel to kbLayouts: entry i is the code for kbLayouts[i], so insertions must be made at
     * the same index in both arrays.
     */
    private static final int[] kbLayoutCodes = { 0, 1052, 1059, 2067, 2060, 1046, 2057, 66562, 1026, 4105, 68620, 3084, 1050,
            66565, 1029, 1030, 1043, 1061, 1035, 1036, 66567, 1031, 197640, 66568, 263176, 132104, 328712, 1032, 66574, 1038,
            1039, 6153, 66576, 1040, 1041, -536804335, -536804335, 1042, 2058, 66598, 1062, 1063, 1044, 66581, 1045, 2070, 1048,
            66585, 1049, 3098, 68634, 66587, 1051, 1060, 66570, 1034, 1053, 4108, 2055, 1028, 66591, 1055, 1058, 2057, 1033,
            263177, 197641, 66569, 132105 };
    private static final int[] kbLayoutCodesForIME = { 1033, 1033, 1033, 1033, 1033, 1033, 6153, 1036, 1036, 1036, 1036, 1031,
            1031, 1031, 1031, 2058, 2058, 2058, 1026, 1026, 1053, 1053, 1029, 1029, 1030, 1030, 1035, 1035, 1038, 1038, 1040, 1040,
            1032, 1032, 2067, 2067, 2067, 1048, 1048, 1049, 1049, 1050, 1050, 1051, 1051, 66591, 66591, 1046, 1046, 1046, 1058,
            1058, 1059, 1059, 1060, 1060, 1061, 1061, 1062, 1062, 1045, 1045, 1039, 1039, 1044, 1044, 1041, 1041, 1042, 1042, 1042,
            2052, 2052, 2052, 2052, 2052 };
    private static final String[] noIMEKbLayouts = { "Japanese (server IME only)" };

    /*
     * The following variables defines the keyboard types that are supported
     */
    private static final String[] kbTypes = { "(Default)", "IBM PC/XT or compatible keyboard", "101 Keyboard (Japanese)",
            "106 Keyboard (Japanese)", "NEC PC-9800 on PC98-NX (Japanese)", "NEC PC-9800 on PC98-NX 2 (Japanese)",
            "NEC PC-9800 Windows 95 and 98 (Japanese)", "NEC PC-9800 Windows NT (Japanese)",
            "Japanese Keyboard for 106n (Japanese)", "DEC LK411-JJ Keyboard (Japanese)", "DEC LK411-AJ Keyboard (Japanese)" };
    /**
     * Parallel to kbTypes; index 0 matches "(Default)", which mapSubtypeStrToInt skips so that it
     * yields DEFAULT_KEYBOARD_TYPE.
     */
    private static final int[] kbTypeCodes = { 0, 786436, 786439, 34340871, -2129723385, -2112946169, -2096168953, -2079391737,
            -2046033913, -2062811129, -2029256697 };

    private static boolean shouldGetCodebase = true;

    private Util() {
    }

    /**
     * Returns the client host name used to initialize the session. This is the first part of the domain name. If that part is
     * not a legal client name, an ASCII form of the host name (at most {@link #CLIENT_NAME_LENGTH} characters) or the client
     * address is used instead.
     * 
     * @return the client host name or {@code null} if no name was found.
     */
    public final static String getClientHostName() {
        String clientHostName = null;

        try {
            final InetAddress ourAddress = InetAddress.getLocalHost();
            clientHostName = ourAddress.getHostName();
            final int firstDot = clientHostName.indexOf('.');

            // Only a dot after the first character trims the name; a name that starts with a dot,
            // or has none, is kept whole.
            if (0 < firstDot) {
                // The fully-qualified hostname has been found; keep only the first label.
                clientHostName = clientHostName.substring(0, firstDot);
            }

            // This check comes after trimming so that a short first label is accepted even when
            // the full domain name would be too long.
            if (!isLegalClientName(clientHostName)) {
                // The host name returned from the OS is not in the legal character set for native clients.
                clientHostName = getAsciiHostName(ourAddress, CLIENT_NAME_LENGTH);
            }

            // A host that only resolves to localhost carries no identity, so the caller is given
            // null and has to choose a name itself.
            if ("localhost".equalsIgnoreCase(clientHostName)) {
                clientHostName = null;
            }
        } catch (SecurityException sec) {
            // The security manager did not allow the lookup of the local host.
            clientHostName = null;
        } catch (UnknownHostException nameFormatEx) {
            // Indicates that the IP address of a host could not be determined.
            clientHostName = null;
        }

        return clientHostName;

    }

    /**
     * Tests whether given string contains at least one of the input characters
     */
    public static boolean containsAnyCharacters(String source, final char[] searchChars) {
        boolean contains = false;

        if ((source != null) && (source.length() != 0) && (searchChars != null) && (searchChars.length != 0)) {
            for (int pos = 0; pos < source.length(); pos++) {
                final char curChar = source.charAt(pos);

                // The break leaves only the inner loop; the outer scan keeps going after a match,
                // which changes the cost but not the result.
                for (int baa = 0; baa < searchChars.length; baa++) {
                    if (searchChars[baa] == curChar) {
                        contains = true;
                        break;
                    }
                }
            }
        }
        return contains;
    }

    /**
     * Checks if the client host name is in a safe character set (letters, marks, numbers and punctuation) and does not exceed
     * {@link #CLIENT_NAME_LENGTH} characters.
     */

    private static boolean isLegalClientName(String clientHostName) {
        boolean validName = false;

        // Makes sure the client host name does not exceed the maximum client name length supported by the protocol.
        if (clientHostName.length() <= CLIENT_NAME_LENGTH) {
            validName = true;

            final char[] validNameChars = clientHostName.toCharArray();
            int baa = 0;

            while (baa < validNameChars.length) {
                final char currentChar = validNameChars[baa];

                switch (Character.getType(currentChar)) {
                case Character.UPPERCASE_LETTER:         // Handle A, B, C, etc. type names
                case Character.LOWERCASE_LETTER:         // Handle a, b, c, etc. type names
                case Character.OTHER_LETTER:
                case Character.TITLECASE_LETTER:
                case Character.MODIFIER_LETTER:
                case Character.DECIMAL_DIGIT_NUMBER:     // Handle 0, 1, 2, etc. type names
                case Character.LETTER_NUMBER:
                case Character.OTHER_NUMBER:
                case Character.NON_SPACING_MARK:
                case Character.DASH_PUNCTUATION:         // Handle '-' etc
                case Character.CONNECTOR_PUNCTUATION:
                case Character.OTHER_PUNCTUATION:
                case Character.ENCLOSING_MARK:
                case Character.START_PUNCTUATION:
                case Character.END_PUNCTUATION:
                case Character.COMBINING_SPACING_MARK:
                    baa++;
                    break;
                // Any other category, such as spaces, symbols or control characters, makes the
                // whole name illegal; the loop still goes on to the end.
                default:
                    validName = false;
                    baa++;
                    break;
                }
            }
        }
        return validName;
    }

    /**
     * Returns the host name cut to maxHostLength, with every character outside [A-Za-z0-9.-]
     * replaced by '-'. When a repair was needed the host address is returned in preference to that
     * repaired name, and the repaired name is used only when there is no address. Example: "pc_01"
     * gives the address, and "pc-01" only if the address is empty.
     */
    public static String getAsciiHostName(final InetAddress address, final int maxHostLength) {
        String hostName = address.getHostName();

        if ("".equals(hostName)) {
            hostName = null;
        }

        if (hostName != null) {

            boolean isHostNameValid = true;

            if (hostName.length() > maxHostLength) {
                isHostNameValid = false;
                // It would be better to find the last character in the character set. Otherwise A0C70251736A could be reduced to
                // A0C7025173
                hostName = hostName.substring(0, maxHostLength);
            }

            final char[] validNameChars = hostName.toCharArray();

            for (int baa = 0; baa < validNameChars.length; baa++) {
                final char currentChar = validNameChars[baa];

                if (!isHostNameChar(currentChar)) {
                    isHostNameValid = false;
                    validNameChars[baa] = '-';
                }
            }

            // An unchanged name is returned at once; a truncated or repaired name is kept only as
            // a fallback to the address below.
            if (isHostNameValid) {
                return hostName;
            } else {
                hostName = new String(validNameChars);
            }

        }

        String hostAddress = address.getHostAddress();

        if ("".equals(hostAddress)) {
            hostAddress = null;
        }

        if (hostAddress == null) {
            if (hostName != null) {
                hostAddress = hostName;
            } else {
                hostAddress = null;
            }
        }

        return hostAddress;

    }

    /**
     * True only for ASCII letters, digits, '-' and '.', so every non-ASCII character is rejected.
     */
    private static boolean isHostNameChar(final char c) {
        boolean isHostNameChar = false;

        if (c < 'A') {

            if (c < '0') {

                if ((c == '-') || (c == '.')) {
                    isHostNameChar = true;
                }
            } else {

                if (c <= '9') {
                    isHostNameChar = true;
                }
            }
        } else

        {

            if (c < 'a') {
                if (c <= 'Z') {
                    isHostNameChar = true;
                }
            } else {
                if (c <= 'z') {
                    isHostNameChar = true;
                }
            }
        }

        return isHostNameChar;
    }

    public static void sleep(int secs) {
        try {
            // secs * 1000 is int arithmetic, so values above about 2147483 seconds overflow before
            // they reach Thread.sleep.
            Thread.sleep(secs * 1000);
        } catch (InterruptedException e) {
            // Do nothing;
        }
    }

    public final static long parseLong(final String str, final int base, final long defaultValue) {
        long returnValue = defaultValue;

        if (str != null) {
            String parsableString = str;

            if (base == 16) {
                // Strip an optional 0x prefix from hexadecimal strings

                if ((parsableString.length() > 2)
                        && ((parsableString.startsWith("0x")) || (parsableString.startsWith("0X")))) {

                    parsableString = parsableString.substring(2, parsableString.length());
                }

            }

            // Any parse failure, including overflow of a long, gives defaultValue; null input also
            // gives the default without trying to parse.
            try {
                returnValue = Long.parseLong(parsableString, base);
            } catch (NumberFormatException nfe) {
                returnValue = defaultValue;
            } catch (Throwable t) {
                returnValue = defaultValue;
            }
        }
        return returnValue;
    }

    public final static int parseInt(final String str, final int base, final int defaultValue) {
        // The result is narrowed to int, so values outside the int range wrap: "0xFFFFFFFF" in
        // base 16 parses as 4294967295L and comes back as -1.
        return (int) parseLong(str, base, (long) defaultValue);
    }

    public final static boolean stringArrayMatch(final String string, final String[] stringArray) {
        boolean match = false;

        for (int count = 0; count < stringArray.length; count++) {
            if (string.equals(stringArray[count])) {
                match = true;
                break;
            }
        }
        return match;
    }

    public final static boolean parseBoolean(final String str, final boolean defaultValue) {
        boolean returnValue = defaultValue;

        if (str != null) {
            // The match is case-insensitive because the input is lower-cased and both word lists
            // are lower case; text matching neither list leaves the default.
            final String parsableString = str.toLowerCase();

            if (stringArrayMatch(parsableString, trueStrings)) {
                returnValue = true;
            } else {
                if (stringArrayMatch(parsableString, falseStrings)) {
                    returnValue = false;
                }
            }
        }

        return returnValue;
    }

    /**
     * Gives null for null or unrecognised text, so callers can tell "unset" apart from an explicit
     * false.
     */
    public final static Boolean parseTristate(final String str) {
        Boolean returnValue = null;

        if (str != null) {
            final String parsableString = str.toLowerCase();

            if (stringArrayMatch(parsableString, trueStrings)) {
                returnValue = Boolean.TRUE;
            } else {
                if (stringArrayMatch(parsableString, falseStrings)) {
                    returnValue = Boolean.FALSE;
                }
            }
        }

        return returnValue;
    }

    public static final String twoHexChars(final byte b) {
        // OR-ing in 0x100 forces three hex digits so substring(1) keeps a leading zero: byte 0x0A
        // gives 0x10A, "10a", then "0a"; a negative byte such as -1 is first masked to 255, giving
        // "ff".
        return Integer.toString(((int) b & 0xff) | 0x100, 16).substring(1);
    }

    /**
     * Get the keyboard layouts supported.
     * 
     * @return value.
     */
    public static String[] getDefaultKbLayouts() {
        return (String[]) kbLayouts.clone();
    }//end of getDefaultKbLayouts

    public static int mapLayoutStrToInt(final String Layoutstr, final boolean keyboardSyncEnable) {
        int layoutCode = SERVER_DEFAULT_KEYBOARD;

        // Index 0, "(Server Default)", is skipped on purpose so that choosing it falls through to
        // the server default (or the IME default below) instead of matching code 0 directly.
        for (int i = 1; i < kbLayouts.length; i++) {
            if (Layoutstr.equalsIgnoreCase(kbLayouts[i])) {
                layoutCode = kbLayoutCodes[i];
                return layoutCode;
            }
        }

        // A name that matches no layout gives SERVER_DEFAULT_KEYBOARD_IME only when the
        // "rfandroid_ime" flag is on and keyboard sync is enabled; otherwise it stays 0. A null
        // Layoutstr throws before this point.
        if (HdxFeatureFlagManager.getInstance().IsFeatureEnabled("rfandroid_ime", true) && keyboardSyncEnable) {
            layoutCode = SERVER_DEFAULT_KEYBOARD_IME;
        }
        return layoutCode;

    }

    public static int mapLayoutStrToIntForIME(final String Layoutstr) {
        int layoutCode = SERVER_DEFAULT_KEYBOARD_IME;

        // Unlike mapLayoutStrToInt this loop starts at 0, so "(Server Default)" maps to
        // kbLayoutCodesForIME[0], which is the same 1033 as the fallback.
        for (int i = 0; i < kbLayoutsForIME.length; i++) {
            if (Layoutstr.equalsIgnoreCase(kbLayoutsForIME[i])) {
                layoutCode = kbLayoutCodesForIME[i];
                return layoutCode;
            }
        }

        return layoutCode;

    }

    public static String mapLayoutStrToLocaleKbCode(final String Layoutstr) {
        String locale = SERVER_DEFAULT_LOCALEKBCODE;
        // localeKbCode is indexed by positions in kbLayoutsForIME, not kbLayouts, so the two
        // arrays must stay the same length and in the same order; an entry added to one alone
        // shifts every later locale.
        for (int i = 0; i < kbLayoutsForIME.length; i++) {
            if (Layoutstr.equalsIgnoreCase(kbLayoutsForIME[i])) {
                locale = localeKbCode[i];
                return locale;
            }
        }

        return locale;
    }

    /**
     * Maps a keyboard layout name to its layout code with the high flag bits removed, for layouts that are handled only by
     * the client IME.
     * 
     * @param Layoutstr the keyboard layout name
     * @param keyboardSyncEnable whether keyboard sync is enabled
     * @return the layout code without the server mode flag
     */
    public static int mapLayoutStrToIntForClientIME(final String Layoutstr, final boolean keyboardSyncEnable) {
        // The 0xfffffff mask keeps only the low 28 bits, so the top four bits of the layout code
        // are cleared; both Japanese IME entries in kbLayoutCodes are negative because those bits
        // are set, and this strips them.
        return Util.mapLayoutStrToInt(Layoutstr, keyboardSyncEnable) & 0xfffffff; // Remove the server mode flag
    }

    /**
     * Get the keyboard types supported.
     * 
     * @return value.
     */
    public static String[] getDefaultKbTypes() {
        return (String[]) kbTypes.clone();
    }

    /**
     * Get the keyboard layout type.
     * 
     * @param typestr , one of the names in kbTypes.
     * @return appropriate code.
     */
    public static int mapSubtypeStrToInt(final String typestr) {
        int typeCode = DEFAULT_KEYBOARD_TYPE;
        // Starting at 1 leaves "(Default)" to the fallback; an unknown name also gives 0, and a
        // null typestr throws.
        for (int i = 1; i < kbTypes.length; i++) {
            if (typestr.equalsIgnoreCase(kbTypes[i])) {
                typeCode = kbTypeCodes[i];
                return typeCode;
            }
        }
        return typeCode;
    }

    /**
     * Get the keyboard subtype.
     * 
     * @param subval , the extended subtype byte.
     * @return appropriate code, or 0 if unknown.
     */
    public static int mapExtSubtype(final byte subval) {
        int value;

        // Case labels are cast to byte because Java bytes are signed; the extended subtype values
        // 0x81 to 0x87 arrive as negative numbers.
        switch (subval) {
        case (byte) 0x81:
            value = 134401;
            break;
        case (byte) 0x82:
            value = 131093;
            break;
        case (byte) 0x83:
            value = 68865;
            break;
        case (byte) 0x84:
            value = 3329;
            break;
        case (byte) 0x85:
            value = 131095;
            break;
        case (byte) 0x86:
            value = 65538;
            break;
        case (byte) 0x87:
            value = 23;
            break;
        default:
            value = 0;
            break;
        }

        return value;

    }

    public final static boolean isUsingClientIMEOnly() {
        return true;
    }

    public final static boolean disablesClientIME(final String kbLayoutStr) {

        for (int i = 0; i < noIMEKbLayouts.length; i++) {
            if (kbLayoutStr.equalsIgnoreCase(noIMEKbLayouts[i])) {

                return true;
            }
        }

        return false;
    }

    public final static byte[] getBytes(final String str) {
        byte[] bytes;

        if ((str == null) || (str.length() == 0)) {
            bytes = new byte[0];
        } else {
            // Each char is written as two bytes, low byte first (UTF-16LE): 'A' (0x0041) gives
            // 0x41, 0x00.
            bytes = new byte[(str.length() * 2)];

            for (int baa = 0; baa < str.length(); baa++) {
                bytes[baa * 2] = (byte) (str.charAt(baa) & 0xFF);
                bytes[(baa * 2) + 1] = (byte) (str.charAt(baa) >>> 8);
            }
        }

        return bytes;
    }

    /**
     * Find a new name for the specified file
     * 
     * @param f The original file name
     * @return a "temp" name for the file for safe updating.
     */
    public static File maketempfile(File f) {
        File tmpdir = null;
        File tmp = null;
        // new File(f.getParent()) throws if f has no parent, so f must include a directory.
        tmpdir = new File(f.getParent());
        String nameonly;
        if ((tmpdir != null) && tmpdir.exists() && tmpdir.canWrite()) {
            nameonly = f.getName();
            tmp = new File(tmpdir, nameonly + ".tmp");
            // Order matters here: an existing ".tmp" is never overwritten. The first fallback
            // drops everything from the first dot onward, and the second tries ".000". Success
            // means f has already been renamed, and null means the rename did not happen.
            if (tmp.exists() || !f.renameTo(tmp)) {
                // Try using just part of name up to the first dot
                int dotpos = nameonly.indexOf('.');
                if (dotpos > 0) {
                    nameonly = nameonly.substring(0, dotpos);
                    tmp = new File(tmpdir, nameonly + ".tmp");
                    if ((!tmp.exists()) && f.renameTo(tmp)) {
                        return (tmp);
                    }
                }
                // Just try to find a .000 name that works.
                tmp = new File(tmpdir, nameonly + ".000");
                if (!f.renameTo(tmp)) {
                    tmp = null;
                }
            }
        }
        return (tmp);
    }

    /**
     * Get the codebase of the running Java Code as a file URL of the working directory.
     */

    public static synchronized URL getCodeBase() {
        // The value is worked out only once; the finally block clears the flag even on failure, so
        // a null result is cached as well.
        if (shouldGetCodebase) {
            try {
                codebase = new URL("file:" + System.getProperty("user.dir"));
            } catch (MalformedURLException e) {
                codebase = null;
            } catch (SecurityException e) {
                codebase = null;
            } finally {
                shouldGetCodebase = false;
            }
        }
        return codebase;
    }

    /**
     * This method will check to see if the string given to it is null or has a zero length.
     * 
     * @param string
     *            The string to be checked
     * @return true if the string is null or has a length of zero, otherwise false
     */
    public static boolean isEmpty(final String string) {
        return (string == null) || (string.length() == 0);
    }

    private static String getAddress(final String s) {
        final int p = s.lastIndexOf(':');
        return p >= 0 ? s.substring(0, p) : s;
    }

    /**
     * Return true if the input string is a dotted quad, otherwise false.
     * <p>
     * A dotted quad is a valid IP address (4 numbers each from 0 to 255, separated by periods).
     * 
     * @param dottedQuad - The string to check for a dotted quad IP address. It's assumed that there are no leading or trailing
     *            spaces.
     * @return true if and only if the input string is a valid dotted quad, otherwise false
     */
    public static boolean isDottedQuad(final String dottedQuad) {
        boolean isQuad = false;

        final String address = getAddress(dottedQuad);
        final StringTokenizer tokenk = new StringTokenizer(address, ".");

        int count = 0;

        // Exactly four tokens, each from 0 to 255, are needed; a non-numeric or out-of-range
        // token, or fewer than four tokens, ends the check false at once.
        while (count < 4) {
            try {
                if (tokenk.hasMoreTokens()) { //NOPMD 
                    final int value = Integer.parseInt(tokenk.nextToken());

                    if ((value >= 0) && (value <= 255)) {
                        count++;
                    } else {
                        return isQuad;
                    }
                } else {
                    return isQuad;
                }
            } catch (final NumberFormatException nfe) {
                return isQuad;
            }
        }

        // A fifth token means the input is not a quad, so "1.2.3.4.5" is false. StringTokenizer
        // merges repeated dots, so "1..2.3.4" still passes.
        if (!tokenk.hasMoreTokens()) {
            isQuad = true; //NOPMD 
        }

        return isQuad;
    }

    /**
     * This is a utility method to check whether a String is null or an empty String( i.e the String has a length of zero)
     * 
     * @param str
     *            The String which has to be checked
     * @return boolean true if this String is null or empty, otherwise false
     * @deprecated use {@link #isEmpty(String)} instead.
     */
    @Deprecated
    public static boolean isNullOrEmptyString(final String str) {
        if (str == null || str.equals("")) {
            return true;
        }
        return false;
    }

    /**
     * <p>
     * This is a utility method to check whether a file address is valid web url<br/>
     * </p>
     * 
     * @param s
     *            The URL string
     * @return <b>true</b> if the address string starts with http:// or https://. Otherwise <b>false</b>.
     */
    public static boolean isAddressUrlContent(final String s) {
        boolean bContent = false;
        if (!isNullOrEmptyString(s)) {
            // Convert URL String to lower case. So that we can compare easily.
            final String address = s.toLowerCase().trim();

            if (address.startsWith("http://") || address.startsWith("https://")) {
                bContent = true;
            }
        }
        return bContent;
    }

    /**
     * Close inputstream
     * 
     * @param input
     *            InpuStream which has to be closed
     */
    public static synchronized void closeInputStream(final InputStream input) {
        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @description convert a arraylist into a string with seperator.
     * @param inputlist
     *            array list which has to be converted into a string.
     * @param seperator
     *            is a char which has to be used for seperating data.
     * @return array list elements in StringBuilder with seperator.
     */
    public static String convertArrayListToString(ArrayList<String> inputlist, char seperator) {
        // The separator goes at both ends and between items: ["a","b"] with ',' gives ",a,b,", and
        // an empty list gives ",".
        final StringBuilder xml = new StringBuilder(InitialAllocSize);
        xml.append(seperator);
        for (String element : inputlist) {
            xml.append(element).append(seperator);
        }
        return xml.toString();
    }

    /**
     * <p>
     * This is a utility method to check whether a published content address is valid web url or not
     * </p>
     * 
     * @param address
     *            The URL string
     * @return <b>true</b> if the address is valid web url. Otherwise <b>false</b>.
     */
    public static boolean isValidPublishedContentURI(final String address) {

        boolean bContent = false;

        if (false == isNullOrEmptyString(address)) {
            String urlAddress = address.trim();

            // Convert URL String to lower case. So that we can compare easily.
            urlAddress = urlAddress.toLowerCase();

            if (urlAddress.startsWith("http://") || urlAddress.startsWith("https://")) {
                bContent = true;
            }

            // The prefix check is done on lower-cased text, but the URL is built from the original
            // trimmed address; the object is created only to see whether it throws.
            if (bContent) {
                try {
                    URL anyURL = new URL(address.trim());
                } catch (MalformedURLException e) {
                    Log.e("isValidPublishedContentURI", "Found malformed URL while processing URL = " + address.trim());
                    bContent = false;
                }
            }
        }
        return bContent;
    }

    /**
     * @description check whether the ip address falls in the 192.168.x.x private address space or not.
     * @param ipAddress
     *            which has to be checked.
     * @return flag to indicate ipAddress is private.
     */
    private static boolean isPrivateIPAddress(final InetAddress ipAddress) {
        // Only the first four bytes are copied, so the caller must pass an IPv4 address; an IPv6
        // address would be silently reduced to its first four bytes.
        final byte[] addressCopy = new byte[4];
        System.arraycopy(ipAddress.getAddress(), 0, addressCopy, 0, 4);
        return (((addressCopy[0] == (byte) 0xC0) && (addressCopy[1] == (byte) 0xA8)));
    }

    /**
     * @description is a ip address with all zeros.
     * @param addressArr
     * @return true if the address is not null and all its bytes are zero.
     */
    private static boolean isZeroAddress(final byte addressArr[]) {
        boolean allzeros = false;
        if (addressArr != null) {
            allzeros = true;
            for (final byte nextByte : addressArr) {
                if (nextByte != 0) {
                    allzeros = false;
                    break;
                }
            }
        }
        return allzeros;
    }

    public static byte[] getDeviceIp() {
        byte[] inetAddressBytes = new byte[4];
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                byte[] localInetAddressBytes = new byte[4];
                boolean hasNonZeroInetAddress = false;
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        if (isPrivateIPAddress(inetAddress)) {
                            hasNonZeroInetAddress = true;
                            System.arraycopy(inetAddress.getAddress(), 0, localInetAddressBytes, 0, 4);
                        } else {
                            System.arraycopy(inetAddress.getAddress(), 0, inetAddressBytes, 0, 4);
                        }
                    }
                }
                // This runs per interface, so a 192.168 address fills the result only if no public
                // address has been seen yet; a public one found later replaces it.
                if (isZeroAddress(inetAddressBytes) && hasNonZeroInetAddress) {
                    System.arraycopy(localInetAddressBytes, 0, inetAddressBytes, 0, 4);
                }
            }

        } catch (SocketException ex) {
            ex.printStackTrace();
            inetAddressBytes = null;
        }
        return inetAddressBytes;
    }

    /**
     * @description used to check whether we have a default activity to handle this Intent.
     * @param intent
     *            for which check results are required.
     * @param c
     *            Context in which we want to check.
     * @return check result.
     */
    public static boolean isIntentCallable(Intent intent, Context c) {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity can reach.
        List<ResolveInfo> list =
                c.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * This is a utility method to check whether a server is a JSP server or not
     * 
     * @param url
     *            The URL of the server
     * @return <b>true</b> if the server is JSP. Otherwise <b>false</b>.
     */
    public static boolean isJspServer(final URL url) {
        boolean bJsp = false;
        final String spec = url.getFile();
        // Convert URL String to lower case. So that we can compare easily.
        final String Request = spec.toLowerCase();

        if (Request.endsWith(".jsp")) {
            bJsp = true;
        }
        return bJsp;
    }

    public static Runnable autoClose(final Closeable closeable, final String tag, final String name, final Runnable... next) {
        return autoClose(closeable, new LogHelper.ILogger() {

            @Override
            public void log(String msg) {
                Log.i(tag, name + msg);
            }
        }, next);
    }

    public static Runnable autoClose(final Closeable closeable, final LogHelper.ILogger logger, final Runnable... next) {
        return new Runnable() {

            @Override
            public void run() {
                // The following runnables run in finally, so they still run when close fails; an
                // unchecked exception from close or from a runnable is not caught and stops the
                // chain.
                try {
                    if (closeable != null) {
                        closeable.close();
                    }
                } catch (IOException e) {
                    logger.log("Failed to close - " + e.getMessage());
                } finally {
                    if (next != null) {
                        for (Runnable nextToClose : next) {
                            nextToClose.run();
                        }
                    }
                }
            }
        };
    }

    public static String getTimeStampInUTC8601() {
        String nowAsISO;
        // Instant is available only from API 26 (O); older devices format the time with
        // SimpleDateFormat in UTC, which always gives millisecond precision, whereas
        // Instant.toString can print more or fewer fraction digits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nowAsISO = Instant.now().toString();
        } else {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
            df.setTimeZone(tz);
            nowAsISO = df.format(new Date());
        }
        return nowAsISO;
    }

    public static String getTimeStampInMilliSec() {
        long nowAsISO;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nowAsISO = Instant.now().toEpochMilli();
        } else {
            Date date = new Date();
            nowAsISO = date.getTime();
        }
        return Long.toString(nowAsISO);
    }
    
    public static JSONObject mergeJSONObjects(JSONObject json1, JSONObject json2) {
        // json1 is changed in place and returned; keys already in it are overwritten by json2's
        // values. On any exception null is returned, but json1 may already be partly merged.
        JSONObject mergedJSON = json1;
        try {
            Iterator iterator = json2.keys();
            while (iterator.hasNext()) {
                String curKey = iterator.next().toString();
                mergedJSON.put(curKey, json2.get(curKey));
            }
        } catch(Exception e) { 
            Log.e("Util", "Exception in mergeJSONObjects : " + e.toString());
            mergedJSON = null;
        }
        return mergedJSON;
    }
}
//end of Class Util
