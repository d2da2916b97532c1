// Stand-in for the soft-token library's CtkipCodec (com.rsa soft-token library, not on Maven Central; the first commit
// holds only part of it): the base64 of CT-KIP's binary XML elements. decode skips line breaks and spaces; encode
// writes one line (its second argument, a layout option of the library's codec, changes nothing here).
package com.rsa.ctkip.crypto;

import java.util.Base64;

public class CtkipCodec {
    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    public static String encode(byte[] data, int options) {
        return Base64.getEncoder().encodeToString(data);
    }
}
