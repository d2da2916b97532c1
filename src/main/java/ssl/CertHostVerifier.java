/*
 * Checks that an SSL peer's certificate names the host it was reached by. verifyHostName and
 * verifySocket first ask the default HttpsURLConnection hostname verifier, and fall back to
 * verifyCertificateNames only when it rejects. verifyCertificateNames looks at subject alternative
 * names and, failing those, the subject CN, matching through matchesHostName. verifyHostName logs
 * a mismatch and returns false, while verifySocket lets the exception propagate.
 */
package ssl;

import com.pelvaro.client.Receiver.util.EmailUtils;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class CertHostVerifier {
    /**
     * Returns the text after the first "CN=" up to the next comma, or null if there is no CN. For
     * example, "CN=example.org,O=Org" gives "example.org".
     */
    private String getCommonName(X509Certificate x509Certificate) {
        String name = x509Certificate.getSubjectDN().getName();
        int cnStart = name.indexOf("CN=");
        if (cnStart == -1) {
            return null;
        }
        String s = name.substring(cnStart + 3);
        int cnEnd = s.indexOf(',');
        return cnEnd != -1 ? s.substring(0, cnEnd) : s;
    }

    private boolean matchesHostName(String hostName, String pattern) {
        if (hostName.equalsIgnoreCase(pattern)) {
            return true;
        }
        String[] patternParts = pattern.split("\\.");
        String[] hostNameParts = hostName.split("\\.");
        if (patternParts.length != hostNameParts.length || patternParts.length == 0) {
            return false;
        }
        for (int i = 1; i < patternParts.length; i++) {
            if (!hostNameParts[i].equalsIgnoreCase(patternParts[i])) {
                return false;
            }
        }
        return "*".equals(patternParts[0]);
    }

    /**
     * Only the leaf, at index 0 of the peer chain, is checked. Without SANs, only the CN counts.
     * An IP host needs an exact textual IP entry. Other hosts try the DNS entries, and fall back
     * to the CN only when no DNS entry exists.
     */
    private void verifyCertificateNames(SSLSession sSLSession) throws SSLPeerUnverifiedException {
        try {
            String peerHost = sSLSession.getPeerHost();
            X509Certificate cert = (X509Certificate) sSLSession.getPeerCertificates()[0];
            Collection sans = cert.getSubjectAlternativeNames();
            if (sans == null) {
                String commonName = getCommonName(cert);
                if (commonName == null || !matchesHostName(peerHost, commonName)) {
                    throw new SSLPeerUnverifiedException("No IP address in the certificate did not match the requested Host:" + peerHost);
                }
                return;
            }
            if (EmailUtils.isIpAddress(peerHost)) {
                // SAN entry type 7 is an IP address
                Iterator it = sans.iterator();
                while (it.hasNext()) {
                    List pair = (List) it.next();
                    if (pair.size() == 2 && ((Integer) pair.get(0)).intValue() == 7
                            && peerHost.equalsIgnoreCase((String) pair.get(1))) {
                        return;
                    }
                }
                throw new SSLPeerUnverifiedException("No IP address in the certificate did not match the requested Host:" + peerHost);
            } else {
                // SAN entry type 2 is a DNS name; the common name is only used when no DNS name is present
                boolean dnsNameFound = false;
                Iterator it2 = sans.iterator();
                while (it2.hasNext()) {
                    List pair2 = (List) it2.next();
                    if (pair2.size() == 2 && ((Integer) pair2.get(0)).intValue() == 2) {
                        if (matchesHostName(peerHost, (String) pair2.get(1))) {
                            return;
                        }
                        // A non-matching DNS entry still rules out the CN fallback below.
                        dnsNameFound = true;
                    }
                }
                if (!dnsNameFound) {
                    String commonName2 = getCommonName(cert);
                    if (commonName2 != null && matchesHostName(peerHost, commonName2)) {
                        return;
                    }
                }
                throw new SSLPeerUnverifiedException("No name in the certificate did not match the requested " + peerHost);
            }
        } catch (CertificateParsingException e) {
            throw new SSLPeerUnverifiedException("Unable to parse the remote certificate to verify its name: " + e.getMessage());
        }
    }

    /**
     * A null hostname fails at once. Otherwise the default verifier is asked first, then the
     * certificate-name check.
     */
    public boolean verifyHostName(String hostname, SSLSession session) {
        if (hostname == null) {
            return false;
        }
        if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
            return true;
        }
        try {
            verifyCertificateNames(session);
            return true;
        } catch (SSLPeerUnverifiedException e) {
            AppLogger.info("HostName", "!@ caught exception in validation " + e);
            return false;
        }
    }

    /**
     * The host comes from the session. A null session or a null peer host returns normally, with
     * no check done.
     */
    public void verifySocket(SSLSocket socket) throws SSLPeerUnverifiedException {
        SSLSession session = socket.getSession();
        if (session != null) {
            String host = session.getPeerHost();
            if (host == null) {
                return;
            }
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
                verifyCertificateNames(session);
                return;
            }
            return;
        }
        AppLogger.info("HostName", "Socket.getSession returned null");
    }
}
