package com.pelvaro.client.Receiver.util;

/**
 * The input checks of the sign-up form and host name validator, as EmailUtils makes them.
 */
public final class PatternUtil {
    private PatternUtil() {
    }

    public static boolean isEmailAddress(String text) {
        return EmailUtils.isEmailAddress(text);
    }

    public static boolean isIPv4Address(String host) {
        return EmailUtils.isIPv4Address(host);
    }

    public static boolean containsInvalidCharacters(String text) {
        return EmailUtils.hasSpecialCharacters(text);
    }
}
