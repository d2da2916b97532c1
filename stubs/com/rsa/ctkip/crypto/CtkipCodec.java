// Stand-in for the soft-token library's CtkipCodec (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it):
// Base64 for the binary values of CT-KIP messages; encode takes android.util.Base64 flags.
package com.rsa.ctkip.crypto;

import android.util.Base64;

public final class CtkipCodec {
    private CtkipCodec() {
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    public static String encode(byte[] data, int flags) {
        return Base64.encodeToString(data, flags);
    }
}
