/*
 * Decides whether two SslCertificate objects are the same certificate. The subject and issuer name
 * strings, both validity dates and the full encodings must all be equal. Because &&
 * short-circuits, the encoding comparison runs only after the cheaper checks pass.
 */
package ssl;

import android.net.http.SslCertificate;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class CertificateComparator {
    public static boolean isSameCertificate(SslCertificate cert1, SslCertificate cert2) {
        return dNamesMatch(cert1.getIssuedTo(), cert2.getIssuedTo()) && dNamesMatch(cert1.getIssuedBy(), cert2.getIssuedBy()) && cert1.getValidNotAfterDate().compareTo(cert2.getValidNotAfterDate()) == 0 && cert1.getValidNotBeforeDate().compareTo(cert2.getValidNotBeforeDate()) == 0 && encodedMatch(cert1, cert2);
    }

    /**
     * If either side has no X509 form or fails to encode, the certificates count as different.
     */
    private static boolean encodedMatch(SslCertificate cert1, SslCertificate cert2) {
        X509Certificate x509Cert1 = cert1.getX509Certificate();
        X509Certificate x509Cert2 = cert2.getX509Certificate();
        if (x509Cert1 == null || x509Cert2 == null) {
            return false;
        }
        try {
            return Arrays.equals(x509Cert1.getEncoded(), x509Cert2.getEncoded());
        } catch (CertificateEncodingException e) {
            return false;
        }
    }

    /**
     * A null name string on the first side always fails, even when the second side is also null.
     */
    private static boolean dNamesMatch(SslCertificate.DName issuerDName1, SslCertificate.DName issuerDName2) {
        String dn1 = issuerDName1.getDName();
        String dn2 = issuerDName2.getDName();
        if (dn1 == null || !dn1.equals(dn2)) {
            return false;
        }
        return true;
    }
}
