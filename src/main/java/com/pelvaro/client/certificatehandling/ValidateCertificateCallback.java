package com.pelvaro.client.certificatehandling;

import android.net.http.SslCertificate;

/**
 *Callback to be implemented by the application to validate the server certificate.
 */
public interface ValidateCertificateCallback
{
    /**
     * Callback for application  to implement for validation of the server certificate
     * @param sslServerCert the server certificate that failed the standard validation
     * @param sslError SSL error code describing why the validation failed
     * @return true if certificate is  acceptable. false otherwise.
     */
    public boolean promptUserForCertificateChainTrust(SslCertificate sslServerCert, int sslError);
    
}
