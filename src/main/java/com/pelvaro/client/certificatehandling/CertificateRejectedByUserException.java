/*
 * Signals that the user declined the certificate chain when prompted.
 */
package com.pelvaro.client.certificatehandling;

import java.security.cert.CertificateException;

public class CertificateRejectedByUserException extends CertificateException
{

    private static final long serialVersionUID = -9221787121424775659L;

}
