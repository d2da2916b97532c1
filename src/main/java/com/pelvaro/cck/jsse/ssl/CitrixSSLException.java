package com.pelvaro.cck.jsse.ssl;

import javax.net.ssl.SSLException;

/**
 * A TLS failure reported by the crypto kit, with the kit's status code (for example 47 for a
 * failed handshake, 52 for an expired client certificate), which the error dialogs map to texts.
 */
public class CitrixSSLException extends SSLException {

    private static final long serialVersionUID = -3517723860390521584L;

    private final int relatedSslsdkStatus;

    public CitrixSSLException(String message, int relatedSslsdkStatus) {
        super(message);
        this.relatedSslsdkStatus = relatedSslsdkStatus;
    }

    /** Throws for any status but 0, the kit's success. */
    public static void checkStatus(int status) throws CitrixSSLException {
        if (status != 0) {
            throw new CitrixSSLException("SSL SDK status " + status, status);
        }
    }

    public int getRelatedSslsdkStatus() {
        return relatedSslsdkStatus;
    }
}
