/*
 * Decides whether a named installed package is signed by an accepted certificate. The package
 * manager supplies the package's signatures. Each one is parsed as an X.509 certificate and
 * reduced to an int checksum, and any checksum found in AllowedSignatures counts as a match.
 */
package app.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import com.pelvaro.client.Receiver.util.AppLogger;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class SignatureChecker {
    private static final String TAG = "a";

    public static List getSignatureHashes(Signature[] sigs) {
        List l = new ArrayList();
        try {
            // If the factory cannot be created, the outer handler catches it and an empty list is
            // returned. A certificate that fails to parse is only logged and skipped, so the list
            // may be shorter than sigs.
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            AppLogger.verbose(TAG, "Found " + sigs.length + " signature(s).");
            for (Signature signature : sigs) {
                byte[] rawCert = signature.toByteArray();
                int chexsum;
                ByteArrayInputStream stream = new ByteArrayInputStream(rawCert);
                try {
                    X509Certificate c = (X509Certificate) cf.generateCertificate(stream);
                    byte[] encoded = c.getEncoded();
                    chexsum = 0;
                    for (int k = 0; k < encoded.length; k++) {
                        // Weights each byte by its index. Bytes are signed, so values above 127
                        // count as negative, and the int sum wraps on overflow. For bytes 0x30,
                        // 0x82, 0x01: 0*48 + 1*(-126) + 2*1 = -124.
                        chexsum += encoded[k] * k;
                    }
                    l.add(chexsum);
                } catch (CertificateException e) {
                    AppLogger.severe(TAG, "Exception thrown in getSignatures" + e.getLocalizedMessage());
                }
            }
        } catch (Exception ex) {
            AppLogger.severe(TAG, "Exception thrown in getSignatures" + ex.getLocalizedMessage());
        }
        return l;
    }

    public static boolean hasMatchingSignature(Context context, String fieldName) {
        PackageManager tpm = context.getPackageManager();
        try {
            PackageInfo info = tpm.getPackageInfo(fieldName, PackageManager.GET_SIGNATURES);
            if (info == null) {
                return false;
            }
            if (info.signatures != null && info.signatures.length != 0) {
                // ret becomes true once any checksum equals any expected value; later checksums
                // are still examined but cannot set it back.
                boolean ret = false;
                List lst = getSignatureHashes(info.signatures);
                for (Object aLst : lst) {
                    int i = (int) aLst;
                    for (int j : AllowedSignatures.EXPECTED_HASHES) {
                        if (i == j) {
                            AppLogger.warn(TAG, "Got matching signature for " + fieldName);
                            ret = true;
                            break;
                        }
                    }
                }
                return ret;
            }
            AppLogger.info(TAG, "Got no signatures for " + fieldName);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.error(TAG, "Received NameNotFoundException for Package: " + fieldName, e);
            return false;
        }
    }

    public boolean isPackageAllowed(Context context, Uri uri, String pkgName) {
        // A null context or uri is rejected before any package lookup.
        if ((context == null) || (uri == null)) {
            return false;
        }
        try {
            return hasMatchingSignature(context, pkgName);
        } catch (Exception ex) {
            AppLogger.error(TAG, ex.getMessage(), ex);
            return false;
        }
    }
}
