/*
 * Treats two SslCertificates as the same when the subject DN strings, the issuer DN strings, the
 * not-after dates and the not-before dates are all equal. Each check runs only if the previous one
 * passed. Keys, serial numbers and signatures are not compared, so a different certificate with
 * the same names and dates matches.
 */
package com.pelvaro.client.certificatehandling;

import android.net.http.SslCertificate;

import java.util.Date;

public class SslCertificateComparision
{
    public static boolean certificateEquals(SslCertificate cert1, SslCertificate cert2)
	{
		boolean bResult = false;

		SslCertificate.DName issuedTo1 = cert1.getIssuedTo();
		SslCertificate.DName issuedTo2 = cert2.getIssuedTo();

		if (dnameEquals(issuedTo1, issuedTo2))
		{
			SslCertificate.DName issuedBy1 = cert1.getIssuedBy();
			SslCertificate.DName issuedBy2 = cert2.getIssuedBy();

			if (dnameEquals(issuedBy1, issuedBy2))
			{
				Date validNotAfterDate1 = cert1.getValidNotAfterDate();
				Date validNotAfterDate2 = cert2.getValidNotAfterDate();

				if (validNotAfterDate1.compareTo(validNotAfterDate2) == 0)
				{
					Date validNotBeforeDate1 = cert1.getValidNotBeforeDate();
					Date validNotBeforeDate2 = cert2.getValidNotBeforeDate();

					if (validNotBeforeDate1.compareTo(validNotBeforeDate2) == 0)
					{
						bResult = true;
					}
				}
			}
		}

		return bResult;

	}

    /**
     * A null first DN string always gives false, even if both are null. Strings are compared
     * exactly, so "CN=a,O=b" and "O=b,CN=a" differ.
     */
    private static boolean dnameEquals(SslCertificate.DName dName1, SslCertificate.DName dName2)
    {
        boolean bResult = false;

        String dn1 = dName1.getDName();
        String dn2 = dName2.getDName();

        if (dn1 != null)
        {
            if (dn1.equals(dn2))
            {
                bResult = true;
            }
        }

        return bResult;
    }
}
