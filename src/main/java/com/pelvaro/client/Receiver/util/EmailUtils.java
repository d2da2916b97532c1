package com.pelvaro.client.Receiver.util;

import android.util.Patterns;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks of what the user types on the sign-up and add-store screens (e-mail address, IP address,
 * names), and hex formatting of certificate bytes.
 */
public final class EmailUtils {
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F]{0,4}(:[0-9a-fA-F]{0,4}){2,7}");
    /** Letters (any script), spaces, apostrophes, hyphens and periods: what a name may hold. */
    private static final Pattern NAME = Pattern.compile("[\\p{L} .'-]*");

    private EmailUtils() {
    }

    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text.trim()).matches();
    }

    public static boolean isEmailAddress(String text) {
        return isEmail(text);
    }

    public static boolean isValidEmail(String text) {
        return isEmail(text);
    }

    public static boolean isIPv4Address(String host) {
        return host != null && IPV4.matcher(host).matches();
    }

    public static boolean isIpAddress(String host) {
        return isIPv4Address(host) || (host != null && IPV6.matcher(host).matches());
    }

    public static boolean hasSpecialCharacters(String text) {
        return text != null && !NAME.matcher(text).matches();
    }

    /** Appends the byte as two hex digits. */
    public static void appendByte(StringBuilder sb, byte b, boolean upperCase) {
        String hex = String.format("%02x", b & 0xff);
        sb.append(upperCase ? hex.toUpperCase(Locale.ROOT) : hex);
    }
}
