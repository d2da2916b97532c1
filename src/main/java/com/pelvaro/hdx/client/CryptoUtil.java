/*
 * Static helpers for unpadded URL-safe Base64, random 11-character identifiers and an 8-byte slice
 * of a SHA-256 digest. DeviceUuid combines them to build device identifiers.
 */
package com.pelvaro.hdx.client;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

public abstract class CryptoUtil
{
    public static String base64UrlEncode(byte[] data)
    {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    public static String randomId()
    {
        Random rand = new SecureRandom();
        StringBuilder uid = new StringBuilder(11);
        // The alphabet has 64 characters, so each pick carries 6 random bits, or 66 bits across 11
        // characters.
        String ALPHA_NUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        for (int i = 0; i < 11; i++) {
            uid.append(ALPHA_NUM.charAt(rand.nextInt(ALPHA_NUM.length())));
        }
        return uid.toString();
    }

    public static byte[] sha256Truncated(byte[] i) throws NoSuchAlgorithmException {
        MessageDigest digester = MessageDigest.getInstance("SHA-256");
        digester.update(i);
        byte[] sha256 = digester.digest();
        // Keeps the last 8 bytes, indices 24 to 31. Base64 of 8 bytes without padding is 11
        // characters, the same length that randomId produces.
        return Arrays.copyOfRange(sha256, 24, 32);
    }
}
