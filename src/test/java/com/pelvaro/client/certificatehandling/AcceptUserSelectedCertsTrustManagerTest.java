/*
 * Feeds self-signed certificate chains to the trust manager with a prompt callback that logs each
 * error code it is shown and answers from a flag the test can change. The first chain is checked
 * twice but prompts only once, so an accepted chain is remembered. The second chain prompts with a
 * different code and is refused, which makes checkServerTrusted throw
 * CertificateRejectedByUserException.
 */
package com.pelvaro.client.certificatehandling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A server whose chain the system does not trust is let through only when the user accepts it; the answer is
 * remembered for that chain, and a refusal fails the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class AcceptUserSelectedCertsTrustManagerTest {

    /** Self-signed for store.example.com, valid 2000 to 2999. */
    private static final String SELF_SIGNED =
            "MIIBOjCB4KADAgECAhQtm5kr8xopDX3qgrvpsIba0fCEqDAKBggqhkjOPQQDAjAc" +
            "MRowGAYDVQQDDBFzdG9yZS5leGFtcGxlLmNvbTAgFw0wMDAxMDEwMDAwMDBaGA8y" +
            "OTk5MDEwMTAwMDAwMFowHDEaMBgGA1UEAwwRc3RvcmUuZXhhbXBsZS5jb20wWTAT" +
            "BgcqhkjOPQIBBggqhkjOPQMBBwNCAASGo8+4jFzQNYeE5sS/uTG6XPClCSpafpqo" +
            "/1n0UL+N/Sy1zlVg4Xw7jZ99uIlT03aRtr36iM3cJorIl4vjqATmMAoGCCqGSM49" +
            "BAMCA0kAMEYCIQDo2d84u+dgR4RMz6kGJmNHtC79rIRn/5zT+0A+AjyysQIhAKZy" +
            "818GhDJssEGUcklkoTA7MBNEI5a5VXmaeBC77fDb";

    /** Self-signed for store.example.com, expired in 2001. */
    private static final String EXPIRED =
            "MIIBODCB3qADAgECAhQGU0CGQrJnFBYC4AEx/oCfkOkhEDAKBggqhkjOPQQDAjAc" +
            "MRowGAYDVQQDDBFzdG9yZS5leGFtcGxlLmNvbTAeFw0wMDAxMDEwMDAwMDBaFw0w" +
            "MTAxMDEwMDAwMDBaMBwxGjAYBgNVBAMMEXN0b3JlLmV4YW1wbGUuY29tMFkwEwYH" +
            "KoZIzj0CAQYIKoZIzj0DAQcDQgAEhqPPuIxc0DWHhObEv7kxulzwpQkqWn6aqP9Z" +
            "9FC/jf0stc5VYOF8O42ffbiJU9N2kba9+ojN3CaKyJeL46gE5jAKBggqhkjOPQQD" +
            "AgNJADBGAiEAlSbZHzu3Z4l2WKmSaW/gkhZQ97He/QiBQftr7bGXmn4CIQCDX7F7" +
            "lU9hpnbNMqajrEA3o6jVSjdgHTYZ/q7URtkOrw==";

    /**
     * Decodes the Base64 DER text and wraps the one certificate as a single-element chain for
     * checkServerTrusted.
     */
    private static X509Certificate[] chain(String base64) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return new X509Certificate[] {(X509Certificate) factory.generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(base64)))};
    }

    @Test
    public void asksTheUserOncePerUntrustedChain() throws Exception {
        final List<Integer> askedWithError = new ArrayList<>();
        // A one-element array lets the lambda read an answer that the test changes later, since a
        // captured local must be effectively final.
        final boolean[] userAccepts = {true};
        AcceptUserSelectedCertsTrustManager trustManager = AcceptUserSelectedCertsTrustManager.getInstance(
                (certificate, sslError) -> {
                    askedWithError.add(sslError);
                    return userAccepts[0];
                });

        X509Certificate[] untrusted = chain(SELF_SIGNED);
        trustManager.checkServerTrusted(untrusted, "ECDHE_ECDSA");
        // The repeated check must not prompt again. The list still holding a single entry shows
        // the acceptance was kept for this chain.
        trustManager.checkServerTrusted(untrusted, "ECDHE_ECDSA");
        assertEquals("untrusted (3), asked once", Arrays.asList(3), askedWithError);

        userAccepts[0] = false;
        try {
            // A different certificate is not covered by the earlier acceptance, so the prompt runs
            // again and the false answer becomes an exception.
            trustManager.checkServerTrusted(chain(EXPIRED), "ECDHE_ECDSA");
            fail("a refused chain must fail the connection");
        } catch (CertificateRejectedByUserException expected) {
            // the user said no
        }
        // The second prompt receives a different error code from the first, so the code passed
        // depends on the certificate presented.
        assertEquals("expired (1)", Arrays.asList(3, 1), askedWithError);
    }
}
