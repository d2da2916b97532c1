/*
 * Feeds failures into AuthManException.networkIOError and checks which subclass comes back. The
 * cases are an SSL handshake failure caused by a certificate error, one SSL exception with
 * certificate authentication allowed and then not allowed, and a refused connection. The helper
 * also checks that the given failure stays on as the cause.
 */
package com.pelvaro.auth.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.pelvaro.cck.jsse.ssl.CitrixSSLException;

import java.io.IOException;
import java.net.ConnectException;
import java.security.cert.CertificateException;
import javax.net.ssl.SSLHandshakeException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The auth engine turns a failed HTTP exchange into the exception that tells the user what went
 * wrong (AMUtils maps each type to its error message).
 */
@RunWith(RobolectricTestRunner.class)
public class AuthManExceptionTest {

    /**
     * Returns the result's class so each case reads as one comparison, and the assertSame makes
     * every case also check that networkIOError keeps the given exception as its cause.
     */
    private static Class<?> classify(Exception failure, boolean allowCertificateAuth) {
        AuthManException e = AuthManException.networkIOError(failure, allowCertificateAuth, "GET https://store.example.com");
        assertSame(failure, e.getCause());
        return e.getClass();
    }

    @Test
    public void classifiesNetworkFailuresByTheirCauseChain() {
        SSLHandshakeException rejected = new SSLHandshakeException("untrusted");
        // The certificate error sits two levels down, under the handshake failure inside the
        // IOException, so the mapping has to look past the outermost exception to reach it.
        rejected.initCause(new CertificateException("unknown issuer"));
        assertEquals(ServerCertificateException.class, classify(new IOException("wrapped", rejected), false));

        CitrixSSLException expired = new CitrixSSLException("client certificate expired", 52);
        // The wrapped exception is the same in both lines and only the flag differs: true gives
        // ClientCertificateException, false gives SSLFailureException.
        assertEquals(ClientCertificateException.class, classify(new IOException(expired), true));
        assertEquals(SSLFailureException.class, classify(new IOException(expired), false));

        assertEquals(NetworkException.class, classify(new ConnectException("refused"), true));
    }
}
