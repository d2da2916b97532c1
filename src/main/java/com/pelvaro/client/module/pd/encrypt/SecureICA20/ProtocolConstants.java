/*
 * Fixed sizes and identifiers for the handshake; static int constants only, and the private
 * constructor blocks instances.
 */
package com.pelvaro.client.module.pd.encrypt.SecureICA20;

public class ProtocolConstants {

    /**
     * 384 bits / 8 = 48 bytes.
     */
    public static final int P384_KEY_SIZE_IN_BYTES = 48;

    public static final int P384_NONCE_SIZE = 32;
    public static final int SECUREICA2_KEYEXCH_S2 = 2;
    public static final int SECUREICA2_CIPHER_S2 = 2;
    public static final int CRYPT_LEVEL_AES_256_GCM = 60;
    public static final int SIZEOF_PDCRYPT3_C2H = 45;
    public static final int PDCRYPT3_HANDSHAKE_ID4 = 514;

    private ProtocolConstants() {
    }
}
