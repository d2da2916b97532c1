package com.pelvaro.cck.jce;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * The crypto kit's key and certificate factories for its key stores. The kit's own algorithms are
 * in its native library (see CitrixJCE): keys are rebuilt by Bouncy Castle, certificate factories
 * come from the platform's providers.
 */
public final class CitrixProvider {
    private CitrixProvider() {
    }

    public static PrivateKey getPrivateKey(PrivateKeyInfo info) throws IOException {
        return BouncyCastleProvider.getPrivateKey(info);
    }

    public static CertificateFactory getCertificateFactory(String type) throws NoSuchAlgorithmException {
        try {
            return CertificateFactory.getInstance(type);
        } catch (CertificateException e) {
            NoSuchAlgorithmException failure = new NoSuchAlgorithmException("no " + type + " certificate factory");
            failure.initCause(e);
            throw failure;
        }
    }
}
