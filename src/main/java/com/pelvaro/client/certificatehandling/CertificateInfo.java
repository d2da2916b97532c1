/*
 * Flattens a certificate's subject and issuer name parts (CN, O, OU) and its validity dates into
 * public strings for display. It accepts an SslCertificate or a java.security X509Certificate,
 * which is wrapped in an SslCertificate, and a javax.security.cert certificate, whose DN strings
 * are parsed here. Dates are written as medium-style dates in the default locale with no time, so
 * equals, which compares all eight strings, sees two certificates with the same names and the same
 * validity days as equal.
 */
package com.pelvaro.client.certificatehandling;

import android.net.http.SslCertificate;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Provides access to the certification information that is necessary in order
 * to validate a certificate.
 */
public class CertificateInfo
{

    /**
     * Attribute names looked up in DN strings; only the javax.security.cert constructor uses them.
     */
    private final String CN_KEY = "CN";

    private final String ORG_KEY = "O";

    private final String ORG_UNIT_KEY = "OU";

    /**
     * The Common Name field of the certificate
     */
    public String issuedToCommonName = "";

    /**
     * The Organization field of the certificate
     */
    public String issuedToOrganization = "";

    /**
     * The Organizational Unit field of the certificate
     */
    public String issuedToOrganizationalUnit = "";

    /**
     * The Common Name field of the certificate issuer
     */
    public String issuedByCommonName = "";

    /**
     * The Organization field of the certificate issuer
     */
    public String issuedByOrganization = "";

    /**
     * The Organizational Unit field of the certificate issuer
     */
    public String issuedByOrganizationalUnit = "";

    /**
     * The date on which the certificate was issued
     */
    public String issuedOn = "";

    /**
     * The date on which the certificate expires
     */
    public String expiresOn = "";

    public CertificateInfo(SslCertificate certificate)
    {
        instantiate(certificate);
    }

    public CertificateInfo(X509Certificate certificate)
    {
        instantiate(new SslCertificate(certificate));        
    }
    
    /*
     * Reads the fields from the subject and issuer distinguished names.
     */
    public CertificateInfo(javax.security.cert.X509Certificate certificate)
    {
        // Any attribute that getProperties did not find is stored as an empty string, because of
        // the default passed to getProperty.
        String subject = certificate.getSubjectDN().getName();
        
        Properties issuedToProperties = getProperties(subject);
        
        issuedToCommonName = issuedToProperties.getProperty(CN_KEY, "");
        issuedToOrganization = issuedToProperties.getProperty(ORG_KEY, "");
        issuedToOrganizationalUnit = issuedToProperties.getProperty(ORG_UNIT_KEY, "");

        Properties issueByProperties = getProperties(certificate.getIssuerDN().getName());
        
        issuedByCommonName = issueByProperties.getProperty(CN_KEY, "");
        issuedByOrganization = issueByProperties.getProperty(ORG_KEY, "");
        issuedByOrganizationalUnit = issueByProperties.getProperty(ORG_UNIT_KEY, "");
        
        // The time of day is dropped, so only the calendar day of each bound is kept, in the
        // device's locale.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        issuedOn = dateFormat.format(certificate.getNotBefore());
        expiresOn = dateFormat.format(certificate.getNotAfter());
    }

    /**
     * Shared by the SslCertificate and java.security constructors; it reads the names from the
     * DName objects instead of parsing strings.
     */
    private void instantiate(SslCertificate certificate)
    {
        SslCertificate.DName issuedToProperties = certificate.getIssuedTo();

        issuedToCommonName = issuedToProperties.getCName();
        issuedToOrganization = issuedToProperties.getOName();
        issuedToOrganizationalUnit = issuedToProperties.getUName();

        SslCertificate.DName issuedByProperties = certificate.getIssuedBy();

        issuedByCommonName = issuedByProperties.getCName();
        issuedByOrganization = issuedByProperties.getOName();
        issuedByOrganizationalUnit = issuedByProperties.getUName();

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        issuedOn = dateFormat.format(certificate.getValidNotBeforeDate());
        expiresOn = dateFormat.format(certificate.getValidNotAfterDate());
    }
    
    /**
     * Splits on commas and then on '='; a token with no '=' or with more than one is dropped. For
     * example, "CN=a,O=b" gives {CN=a, O=b}, and with "OU=x,OU=y" the later value y replaces x.
     */
    private static Properties getProperties(String subject)
    {

        Properties returnDictionary = new Properties();

        StringTokenizer tokenizer = new StringTokenizer(subject, ",");

        while (tokenizer.hasMoreTokens())
        {
            String[] field = tokenizer.nextToken().split("=");
            if (field.length == 2)
            {
                returnDictionary.setProperty(field[0], field[1]);
            }
        }

        return returnDictionary;
    }

    @Override
    public String toString()
    {
        // Puts one labelled field on each line, for logging.
        String ret = "issuedToCommonName " + issuedToCommonName + "\n" + "issuedToOrganization" + issuedToOrganization
                + "\n" + "issuedToOrganizationalUnit" + issuedToOrganizationalUnit + "\n" + "issuedByCommonName"
                + issuedByCommonName + "\n" + "issuedByOrganization" + issuedByOrganization + "\n"
                + "issuedByOrganizationalUnit" + issuedByOrganizationalUnit + "\n" + "issuedOn" + issuedOn + "\n"
                + "expiresOn" + expiresOn;

        return ret;
    }

    @Override
    public boolean equals(Object obj)
    {
    	// The same reference is equal; null or any other type is not; otherwise all eight string
    	// fields must match.
    	boolean res = true;
    	if (this != obj) {
    		if (obj instanceof CertificateInfo) {
    			CertificateInfo crt = (CertificateInfo)obj;
    			if (!crt.issuedToCommonName.equals(issuedToCommonName) ||
    				!crt.issuedToOrganization.equals(issuedToOrganization) ||
    				!crt.issuedToOrganizationalUnit.equals(issuedToOrganizationalUnit) ||
    				!crt.issuedByCommonName.equals(issuedByCommonName) ||
    				!crt.issuedByOrganization.equals(issuedByOrganization) ||
    				!crt.issuedByOrganizationalUnit.equals(issuedByOrganizationalUnit) ||
    				!crt.issuedOn.equals(issuedOn) ||
    				!crt.expiresOn.equals(expiresOn))
    				res = false;
    		}
    		else {
    			res = false;	
    		}
    	}
		return res;
    }
}
