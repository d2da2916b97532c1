/*
 * Decodes Base64 characters into raw bytes using Apache Commons Codec.
 */
package com.pelvaro.client.pnagent.codec;

import org.apache.commons.codec.binary.Base64;

public class Base64Codec {

    public static byte[] decode(char[] encoded) {
        return Base64.decodeBase64(new String(encoded));
    }
}
