package app.ssl;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Checks a layered TLS socket once its handshake is done: the session must be valid, carry a real
 * cipher, and have a certificate issued for the host it was opened to.
 */
public class SslSocketConfigurer {

    public void configure(SSLSocket socket) throws IOException {
        SSLSession session = socket.getSession();
        if (!session.isValid() || "SSL_NULL_WITH_NULL_NULL".equals(session.getCipherSuite())) {
            throw new SSLHandshakeException("SSL handshake failed");
        }
        String hostname = session.getPeerHost();
        if (hostname != null && !HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
            throw new SSLPeerUnverifiedException("Certificate not issued for " + hostname);
        }
    }
}
