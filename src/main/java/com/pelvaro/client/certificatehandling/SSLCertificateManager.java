/*
 * Keeps a process-wide, in-memory list of SslCertificates the user accepted and answers whether a
 * certificate is among them. On a miss it falls back to the chains accepted through
 * AcceptUserSelectedCertsTrustManager, if that instance exists, and copies any hit into the list.
 */
package com.pelvaro.client.certificatehandling;

import android.net.http.SslCertificate;

import java.util.ArrayList;

public class SSLCertificateManager
{
    private ArrayList<SslCertificate> m_UserAcceptedCertList;

    private static SSLCertificateManager m_instance = null;

    private SSLCertificateManager()
    {
        m_UserAcceptedCertList = new ArrayList<SslCertificate>();
    }

    /**
     * Matching uses SslCertificateComparision. A hit found through the trust manager is added
     * here, so later lookups stop in the first loop.
     */
    public boolean isCertificateAccepted(SslCertificate newCert)
    {
        boolean bSeenBefore = false;

        for (SslCertificate cert : m_UserAcceptedCertList)
        {
            if (SslCertificateComparision.certificateEquals(cert, newCert))
            {
                bSeenBefore = true;
                break;
            }
        }

        if (bSeenBefore == false)
        {
            if (AcceptUserSelectedCertsTrustManager.getInstance() != null)
            {
                if (AcceptUserSelectedCertsTrustManager.getInstance().checkSSLAccepted(newCert))
                {
                    addAcceptedCertificate(newCert);
                    bSeenBefore = true;
                }
            }
        }

        return bSeenBefore;
    }

    /**
     * Does not check for duplicates.
     */
    public void addAcceptedCertificate(SslCertificate cert)
    {
        m_UserAcceptedCertList.add(cert);
    }

    public static SSLCertificateManager getInstance()
    {

        if (m_instance == null)
        {
            m_instance = new SSLCertificateManager();
        }

        return m_instance;
    }

}
