package com.pelvaro.cck.jsse.ssl;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * What the crypto kit tells about its TLS sockets beyond SSLSocket: the bytes that each TLS record
 * adds to the data it carries, for the session's negotiated protocol and cipher suite.
 */
public final class CitrixSSLSocket {

    private static final int RECORD_HEADER = 5;
    private static final int AEAD_TAG = 16;
    private static final int CBC_BLOCK = 16;

    private CitrixSSLSocket() {
    }

    /**
     * @return the largest number of bytes a TLS record of this socket's session adds: header, nonce
     *         or IV, tag or MAC and padding; the header alone before the handshake finished
     */
    public static int getProtocolOverhead(SSLSocket socket) {
        SSLSession session = socket.getSession();
        String protocol = session.getProtocol();
        String suite = session.getCipherSuite();
        if (protocol == null || suite == null || suite.startsWith("SSL_NULL")) {
            return RECORD_HEADER;
        }
        if ("TLSv1.3".equals(protocol)) {
            // AEAD tag plus the inner content-type byte
            return RECORD_HEADER + AEAD_TAG + 1;
        }
        if (suite.contains("_GCM_") || suite.contains("_CCM")) {
            // explicit 8-byte nonce plus tag
            return RECORD_HEADER + 8 + AEAD_TAG;
        }
        if (suite.contains("CHACHA20")) {
            return RECORD_HEADER + AEAD_TAG;
        }
        int mac = suite.endsWith("SHA384") ? 48 : suite.endsWith("SHA256") ? 32 : suite.endsWith("MD5") ? 16 : 20;
        int iv = "TLSv1".equals(protocol) ? 0 : CBC_BLOCK;
        return RECORD_HEADER + iv + mac + CBC_BLOCK;
    }
}
