package com.pelvaro.auth.impl;

import citrix.auth.api.CertificateValidator;

import android.text.TextUtils;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Creates a provider for the client trust manager
 */
public class TrustManagerCreator {

    /**
     * Creates the trust manager.
     * @param serverCertValidator The certificate validator.
     * @param hostname The hostname of the server to be validated.
     * @param port The port of the server to be validated.
    */
    public static X509TrustManager createTrustManager(final CertificateValidator serverCertValidator, final String hostname, final int port) {

        // Hostname, port and validator are checked up front so the trust manager never runs with
        // missing inputs.
        if (TextUtils.isEmpty(hostname)) {
            throw new RuntimeException("X509TrustManager.createTrustManager called with empty hostname");
        }
        if (port <= 0) {
            throw new RuntimeException("X509TrustManager.createTrustManager called with invalid port");
        }
        if (serverCertValidator == null) {
            throw new RuntimeException("X509TrustManager.createTrustManager called with null serverCertValidator");
        }

        return new X509ExtendedTrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {   }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                // The socket form validates by hostname without the port.
                serverCertValidator.checkSocketCertificate(hostname, chain, authType, socket);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Returns null in place of a list of accepted issuers.
                return null;
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                serverCertValidator.checkServerCertificate(hostname, port, chain, authType);
            }            

            // The JDK also asks with the socket on the client side and with an SSLEngine: those forms
            // check as the plain ones do.
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) { }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) { }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                    throws CertificateException {
                serverCertValidator.checkServerCertificate(hostname, port, chain, authType);
            }
        };
    }
}
