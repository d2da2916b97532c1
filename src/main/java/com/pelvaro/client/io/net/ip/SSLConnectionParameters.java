/*
 * Holds fixed protocol names and three cipher-suite name lists. ALL_MODEL is exactly the union of
 * COM_MODEL and GOV_MODEL, which share the two AES suites.
 */
package com.pelvaro.client.io.net.ip;

final class SSLConnectionParameters {
    /**
     * "SSLv3" and "TLSv1" are the standard JSSE protocol names.
     */
    static final String SSLV30 = "SSLv3";
    static final String TLSV10 = "TLSv1";

    // SSL model specific set of ciphers

    // Com model
    static final String[] COM_MODEL = {
            "RC4-SHA",
            "RC4-MD5",
            "SSL_RSA_WITH_RC4_128_MD5",
            "SSL_RSA_WITH_RC4_128_SHA",
            "TLS_RSA_WITH_AES_128_CBC_SHA",
            "TLS_RSA_WITH_AES_256_CBC_SHA" };

    // Gov model
    static final String[] GOV_MODEL = {
            "DES-CBC3-SHA",
            "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
            "TLS_RSA_WITH_AES_128_CBC_SHA",
            "TLS_RSA_WITH_AES_256_CBC_SHA" };

    // All ciphers
    static final String[] ALL_MODEL = {
            "RC4-SHA",
            "RC4-MD5",
            "DES-CBC3-SHA",
            "SSL_RSA_WITH_RC4_128_MD5",
            "SSL_RSA_WITH_RC4_128_SHA",
            "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
            "TLS_RSA_WITH_AES_128_CBC_SHA",
            "TLS_RSA_WITH_AES_256_CBC_SHA" };

}
