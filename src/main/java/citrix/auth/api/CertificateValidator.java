package citrix.auth.api;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Host-specific certificate trust checks. Returning normally accepts the chain, and throwing
 * CertificateException rejects it.
 */
public interface CertificateValidator {

    /**
     * Checks if the certificate is trusted for the host.
     *
     * @param chain
     *            The server's certificate chain.
     * @param authType
     *            The authentication type.
     * @throws CertificateException
     *             Thrown if the certificate is not trusted.
     */
    void checkServerCertificate(String host, int port, X509Certificate[] chain, String authType)
            throws CertificateException;

    /**
     * A variant for socket-level checks. It receives the connected socket instead of a port.
     */
    void checkSocketCertificate(String host, X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException;

}
