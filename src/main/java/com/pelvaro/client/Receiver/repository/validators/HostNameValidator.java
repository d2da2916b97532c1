/*
 * Checks that the peer of an SSL session is the host that was asked for. It first uses the
 * platform's default HostnameVerifier and, when that refuses, matches the host against the
 * server's leaf certificate itself. An IPv4 host must equal an iPAddress alternative name. Any
 * other host must match a dNSName entry, and the subject common name is used only when there are
 * no dNSName entries at all. Every rejection reaches the caller as SSLPeerUnverifiedException.
 */
package com.pelvaro.client.Receiver.repository.validators;

import com.pelvaro.client.Receiver.util.PatternUtil;

import java.security.Principal;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class HostNameValidator {
    private static final String TAG = "HostName";

    /**
     * When the session reports no peer host, the method returns without any check. Otherwise the
     * private overload runs only after the default verifier rejects the host, so its exception is
     * the only failure signal.
     */
    public void verifyHostname(SSLSocket socket) throws SSLPeerUnverifiedException {
        SSLSession session = socket.getSession();
        String hostname = session.getPeerHost();
        if (hostname != null) {
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            if (!hv.verify(hostname, session)) {
                verifyHostname(session);
            }
        }
    }

    private void verifyHostname(SSLSession sslSession) throws SSLPeerUnverifiedException {
        try {
            String hostname = sslSession.getPeerHost();
            // In a TLS chain the first peer certificate is the server's own. getPeerCertificates
            // itself throws SSLPeerUnverifiedException when the peer was not authenticated.
            X509Certificate serverCertificate = (X509Certificate) sslSession.getPeerCertificates()[0];
            Collection<List<?>> subjectAltNames = serverCertificate.getSubjectAlternativeNames();
            // A null result means the certificate has no subject alternative name extension, so
            // the common name is the only name left to check.
            if (subjectAltNames == null) {
                String commonName = getCommonName(serverCertificate);
                if ((commonName == null) || !matchHostname(hostname, commonName)) {
                    throw new SSLPeerUnverifiedException("No IP address in the certificate did not match the requested host name:" + hostname);
                }
            } else if (PatternUtil.isIPv4Address(hostname)) {
                // The host is an IP address: only iPAddress entries of the subject alternative names are accepted
                for (List<?> subjectAlt : subjectAltNames) {
                    // 7 = iPAddress
                    if (subjectAlt.size() == 2 && ((Integer)subjectAlt.get(0)).intValue() == 7 &&
                            hostname.equalsIgnoreCase((String)subjectAlt.get(1))) {
                        return; // Found it
                    }

                }
                throw new SSLPeerUnverifiedException("No IP address in the certificate did not match the requested host name:" + hostname);

            } else {
                // Records whether any dNSName entry was seen. A certificate whose DNS names all
                // miss is then rejected instead of being retried on its common name.
                boolean foundDNSName = false;

                for (List<?> subjectAlt : subjectAltNames) {
                    // Only check if this is a DNS name, ignore if there are other types (e.g. host IP)
                    // 2 = dNSName
                    if ((subjectAlt.size() != 2) || (((Integer)subjectAlt.get(0)).intValue() != 2)) {
                        continue;
                    }
                    foundDNSName = true;
                    if (matchHostname(hostname, (String)subjectAlt.get(1))) {
                        return;
                    }
                }

                // Fall back to the common name only when the certificate carries no DNS names
                if (!foundDNSName) {
                    String commonName = getCommonName(serverCertificate);
                    if (commonName != null && matchHostname(hostname, commonName)) {
                        return;
                    }
                }

                throw new SSLPeerUnverifiedException("No host name in the certificate did not match the requested host name:" + hostname);
            }
        } catch (CertificateParsingException ex) {
            // A parse failure of the alternative names is reported with the same exception type as
            // a mismatch.
            throw new SSLPeerUnverifiedException("Unable to parse the remote certificate to verify its host name: " + ex.getMessage());
        }
    }

    /**
     * Accepts an exact case-insensitive match. Otherwise both names need the same label count,
     * every label after the first must be equal, and the first certificate label must be exactly
     * "*". For example, "*.example.com" against "api.example.com" gives 3 labels each, labels 1
     * and 2 agree and label 0 is "*", so the result is true. "a.b.example.com" has 4 labels
     * against 3, so a wildcard covers exactly one label.
     */
    private boolean matchHostname(String hostname, String certificateName) {
        boolean result = true;
        // Easiest case, host name matches certificate name
        if (hostname.equalsIgnoreCase(certificateName)) {
            return true;
        }
        // Otherwise, we either we've found a wildcard or a miss
        String[] certificateNameLabels = certificateName.split("\\.");
        String[] hostnameLabels = hostname.split("\\.");
        // The zero-length check keeps the index 0 access below in bounds when a name splits into
        // no labels.
        if (certificateNameLabels.length != hostnameLabels.length || certificateNameLabels.length == 0) {
            result = false;
        } else { // check the same non wildcard labels
            for (int i = 1; i < certificateNameLabels.length; ++i) {
                if (!hostnameLabels[i].equalsIgnoreCase(certificateNameLabels[i])) {
                    result = false;
                    break;
                }
            }
            // the first label is matched only if it is a wildcard
            result = result && "*".equals(certificateNameLabels[0]);
        }
        return result;
    }

    /**
     * Takes the text after the first "CN=" in the subject DN string, up to the next comma or the
     * end. For "CN=host, O=Org" this gives "host", and a DN without "CN=" gives null.
     */
    private String getCommonName(X509Certificate cert) {
        Principal principal = cert.getSubjectDN();
        String dn = principal.getName();
        int cnIndex = dn.indexOf("CN=");
        String commonName = null;
        if (cnIndex != -1) {
            dn = dn.substring(cnIndex + 3);
            int commaIndex = dn.indexOf(',');
            commonName = commaIndex != -1 ? dn.substring(0, commaIndex) :  dn;
        }
        return commonName;
    }
}
