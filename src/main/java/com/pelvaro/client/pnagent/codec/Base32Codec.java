/*
 * Decodes Base32-encoded bytes into raw bytes using Apache Commons Codec.
 */
package com.pelvaro.client.pnagent.codec;

import org.apache.commons.codec.binary.Base32;

public class Base32Codec {

    public static byte[] decode(byte[] encoded) {
        return new Base32().decode(encoded);
    }
}
