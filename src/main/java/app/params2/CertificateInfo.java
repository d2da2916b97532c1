package app.params2;

import android.net.http.SslCertificate;

import com.pelvaro.client.Receiver.contracts.PromptResponse;

import java.security.cert.X509Certificate;

/**
 * Prompt response carrying a server's host name together with its SSL certificate and X509 chain.
 */
public final class CertificateInfo extends PromptResponse {

    /**
     * The SSL certificate.
     */
    private final SslCertificate sslCertificate;
    /**
     * The X509 certificate list.
     */
    private final X509Certificate[] certificateChain;
    /**
     * The host name for the server.
     */
    private final String hostname;

    /**
     * The constructor.
     *
     * @param hostname          The host name.
     * @param certificateChain  The certificate list.
     * @param sslCertificate    The SSL certificate.
     */
    public CertificateInfo(String hostname, X509Certificate[] certificateChain, SslCertificate sslCertificate) {
        this.hostname = hostname;
        this.certificateChain = certificateChain;
        this.sslCertificate = sslCertificate;
    }

    /**
     * @return  The SSL certificate.
     */
    public SslCertificate getSslCertificate() {
        return sslCertificate;
    }

    /**
     * @return  The X509 certificate list.
     */
    public X509Certificate[] getCertificateChain() {
        // Returns the array held by this object, so changes made by the caller are visible here.
        return certificateChain;
    }

    /**
     * @return  The host name.
     */
    public String getHostname() {
        return hostname;
    }
}
