/*
 * Contract for deciding whether an SslCertificate is accepted for a given string, and for looking
 * up NtlmLoginDetails by string.
 */
package app.ssl;

import android.net.http.SslCertificate;

import com.pelvaro.client.Receiver.contracts.NtlmLoginDetails;

public interface SslCertificateHandler {

    /**
     * The flag tells implementations whether a user exception already exists for this check.
     */
    boolean validateCertificate(String string, SslCertificate sslCertificate, boolean userExceptionExists);

    NtlmLoginDetails findHandler(String string);
}
