/*
 * Static helpers for device identifiers: a random 11-character string, URL-safe unpadded Base64
 * text, and a shortened SHA-256 digest.
 */
package com.pelvaro.client;

import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

public final class DeviceDetailsUtil {
    private DeviceDetailsUtil() {
    }

    /**
     * Each of the 11 characters is drawn with SecureRandom from a 64-symbol alphabet, giving 64^11
     * = 2^66 possible values.
     */
    public static String getCustomUUID() {

        SecureRandom uuidSecureRandom = new SecureRandom();

        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        int UUID_DESIRED_LENGTH = 11;
        StringBuilder randomUUID = new StringBuilder(UUID_DESIRED_LENGTH);
        for (int i = 0; i < UUID_DESIRED_LENGTH; i++) {
            int randomIndex = uuidSecureRandom.nextInt(characters.length());
            randomUUID.append(characters.charAt(randomIndex));
        }
        String randomUUIDString = randomUUID.toString();
        return randomUUIDString;
    }

    public static String base64Encode(byte[] bytes) {
        String encodedValue = null;
        // API 26 and up use java.util.Base64; older versions use android.util.Base64 with
        // URL_SAFE, NO_PADDING and NO_WRAP so both produce the same text. For example, 8 bytes (64
        // bits) encode to 11 characters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
            encodedValue = enc.encodeToString(bytes);
        } else {
            encodedValue = android.util.Base64.encodeToString(bytes,
                    android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
        }

        return encodedValue;
    }

    public static byte[] hashSHA256(byte[] data) throws NoSuchAlgorithmException {
        final int N_LEN_SHA_256 = 32;
        final int N_LEN_REQUIRED = 8;
        MessageDigest digest = null;
        digest = MessageDigest.getInstance("SHA-256");

        digest.update(data);
        byte[] hash = digest.digest();
        // Keeps only the last 8 bytes, indices 24 to 31, of the 32-byte digest.
        hash = Arrays.copyOfRange(hash, N_LEN_SHA_256 - N_LEN_REQUIRED, N_LEN_SHA_256);
        return hash;
    }
}
