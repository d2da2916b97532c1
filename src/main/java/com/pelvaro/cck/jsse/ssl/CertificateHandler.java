package com.pelvaro.cck.jsse.ssl;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * Reads the certificate behind a smart-card certificate handle. The handles come from the PKCS#11
 * store of the kit's native library, which stands in here (see CitrixSSLSocketFactory): that store
 * offers no certificates, so no handle yields one and callers take their no-certificate path.
 */
public final class CertificateHandler {
    private CertificateHandler() {
    }

    public static X509Certificate getX509CertFromHandle(String handle) throws CertificateException {
        return null;
    }
}
