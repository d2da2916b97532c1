/*
 * Reduces an X.509 certificate to display strings: the common name, organization and unit of its
 * subject and of its issuer, plus its validity dates in the device locale's medium date style. The
 * constructor wraps the certificate in Android's SslCertificate and fills the fields from it.
 * equals lets the smart card selector spot duplicate certificates by comparing these strings.
 */
package com.pelvaro.client.Receiver.repository.smartcard;

import android.net.http.SslCertificate;

import java.security.cert.X509Certificate;
import java.text.DateFormat;

public class CertificateInfo
{
    private String issuedToCommonName;
    private String issuedToOrganization;
    private String issuedToOrganizationalUnit;

    private String issuedByCommonName;
    private String issuedByOrganization;
    private String issuedByOrganizationalUnit;

    private String issuedOn;
    private String expiresOn;

    /**
     * Every field starts as an empty string before parsing.
     */
    public CertificateInfo(X509Certificate certificate)
    {
        issuedToCommonName = "";
        issuedToOrganization = "";
        issuedToOrganizationalUnit = "";
        issuedByCommonName = "";
        issuedByOrganization = "";
        issuedByOrganizationalUnit = "";
        issuedOn = "";
        expiresOn = "";

        parseCertificate(new SslCertificate(certificate));
    }

    /**
     * Reads the subject and issuer distinguished names through SslCertificate.DName and formats
     * notBefore and notAfter with a MEDIUM DateFormat. Because only the date is kept, two
     * certificates issued a few hours apart on the same day produce equal date strings.
     */
    private void parseCertificate(SslCertificate certificate)
    {
        SslCertificate.DName subjectDName = certificate.getIssuedTo();

        issuedToCommonName = subjectDName.getCName();
        issuedToOrganization = subjectDName.getOName();
        issuedToOrganizationalUnit = subjectDName.getUName();

        SslCertificate.DName issuedByDName = certificate.getIssuedBy();

        issuedByCommonName = issuedByDName.getCName();
        issuedByOrganization = issuedByDName.getOName();
        issuedByOrganizationalUnit = issuedByDName.getUName();

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        issuedOn = dateFormat.format(certificate.getValidNotBeforeDate());
        expiresOn = dateFormat.format(certificate.getValidNotAfterDate());
    }

    public String getIssuedByCommonName()
    {
        return issuedByCommonName;
    }

    public String getIssuedToCommonName()
    {
        return issuedToCommonName;
    }

    /**
     * Two infos are equal when the issuer common name, the subject organization and unit, the
     * issuer organization and unit, and both formatted dates all match. The subject common name is
     * not part of the comparison.
     */
    @Override
    public boolean equals(Object object)
    {
        if(object == this)
            return true;

        if(!(object instanceof CertificateInfo))
            return false;

        CertificateInfo certificateInfo = (CertificateInfo) object;

        return certificateInfo.issuedByCommonName.equals(issuedByCommonName)
                && certificateInfo.issuedToOrganization.equals(issuedToOrganization)
                && certificateInfo.issuedToOrganizationalUnit.equals(issuedToOrganizationalUnit)
                && certificateInfo.issuedByOrganization.equals(issuedByOrganization)
                && certificateInfo.issuedByOrganizationalUnit.equals(issuedByOrganizationalUnit)
                && certificateInfo.issuedOn.equals(issuedOn)
                && certificateInfo.expiresOn.equals(expiresOn);

    }

    /**
     * Produces one labelled line per field, separated by "\n". The selector uses this text in its
     * duplicate log message.
     */
    @Override
    public String toString()
    {
        return "issuedToCommonName " + issuedToCommonName + "\n" +
               "issuedToOrganization" + issuedToOrganization + "\n" +
               "issuedToOrganizationalUnit" + issuedToOrganizationalUnit + "\n" +
               "issuedByCommonName" + issuedByCommonName + "\n" +
               "issuedByOrganization" + issuedByOrganization + "\n" +
               "issuedByOrganizationalUnit" + issuedByOrganizationalUnit + "\n" +
               "issuedOn" + issuedOn + "\n" +
               "expiresOn" + expiresOn;
    }
}
