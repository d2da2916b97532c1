package com.pelvaro.client.Receiver.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SHA-256 digest of a text's UTF-8 bytes, as lower-case hex; the MDM settings keep it to tell
 * whether they changed.
 */
public final class HashUtil {

    private HashUtil() {
    }

    public static String hash(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
