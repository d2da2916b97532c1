/*
 * Decides whether a calling package passes a signature check. isValidClient guards its inputs and
 * hands off to verifyPackageSignature, which asks PackageManager for the package's signing
 * certificates. Each certificate is reduced to an int weight by getSignaturesList, and the caller
 * is accepted when any weight equals an entry of SSOLibConstants.trustedSignatures. Every failure
 * path, from an unknown package to an unparsable certificate, ends in false or a shorter list
 * rather than a thrown exception.
 */
package com.pelvaro.client.Receiver.workspaceSSO;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class ContentProviderUtil{

	/**
	 * Log tag built from the class name and used by all three methods.
	 */
	private static final String TAG = ContentProviderUtil.class.getSimpleName();

    /***
     * Computes a weighted checksum of the encoded certificate for each of the given signatures.
     */
    public static List<Integer> getSignaturesList(Signature[] sigs) {
            List<Integer> list = new ArrayList<Integer>();
            try {
                            // If the factory cannot be created, control jumps to the outer catch
                            // and the empty list is returned. A null sigs array takes the same
                            // path, through a NullPointerException when its length is read.
                            CertificateFactory cf = CertificateFactory.getInstance("X509");
                            Log.d(TAG, "Found " + sigs.length + " signature(s).");
                            for(Signature signature : sigs) {
                                            byte[] signatureBytes = signature.toByteArray();
                                            // Signature is a Byte array, wrap in a bytestream
                                            ByteArrayInputStream bas = new ByteArrayInputStream(signatureBytes);
                                            // A certificate that fails to parse is logged and
                                            // skipped, so the list can be shorter than sigs while
                                            // keeping the order of those that parsed.
                                            try {
                                                            // This is the actual certificate
                                                            X509Certificate cert = (X509Certificate) cf.generateCertificate(bas);
                                                            byte[] encodedCert =  cert.getEncoded();
                                                            // Bytes are signed (-128 to 127) and the int sum
                                                            // wraps silently on overflow. The first byte never
                                                            // counts because its weight is zero. For encoded
                                                            // bytes 0x30, 0x82, 0x05 the sum is 0*48 + 1*(-126)
                                                            // + 2*5 = -116.
                                                            int sum = 0;
                                                            for(int i=0;i<encodedCert.length;i++) {
                                                                            sum += (encodedCert[i] * i);
                                                            }
                                                            list.add(sum);
                                            } catch (CertificateException e) {
                                                            Log.w(TAG, "Exception thrown in getSignatures", e);
                                            }
                            }
            } catch (Exception e) {
                            Log.w(TAG, "Exception thrown in getSignatures", e);
            }
            return list;
    }

    /**
     * Verifies at runtime that the package signature associated with the
     * specified package name matches one of our trusted signatures.
     *
     * @returns true on success, false otherwise
     */
    private boolean verifyPackageSignature(Context context, String pkgName) {
         // Stays false unless a match is found, so a missing package, an empty signature array or
         // an empty weight list all give false.
         boolean verified = false;

         PackageManager pm = context.getPackageManager();
         PackageInfo packageInfo = null;

         try {
             // GET_SIGNATURES makes PackageManager fill packageInfo.signatures. An unknown name
             // raises NameNotFoundException, which is caught below.
             packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);

             if (packageInfo != null) {
                 if (packageInfo.signatures == null || packageInfo.signatures.length == 0) {
                     Log.e(TAG, "Got no signatures for " + pkgName);
                 } else {


                     /*
                     Each signature is reduced to a weight (sum = sum + encodedCert[i] * i)
                     and compared against the list of trusted weights.
                     */
                     List<Integer> listOfWeight = getSignaturesList(packageInfo.signatures);
                     boolean verifiedSignature = false;

                     for (int hashValue : listOfWeight) {
                         int[] tempValues = SSOLibConstants.trustedSignatures;
                         for (int trustedValue : tempValues) {
                             if (hashValue == trustedValue) {
                                 verifiedSignature = true;
                                 Log.i(TAG, "Got matching signature for " + pkgName);
                                 // The break leaves only the inner loop. The outer loop still
                                 // checks the remaining weights, which can only set the same flag
                                 // again, so the result does not change.
                                 break;
                             }
                         }
                     }

                     if (verifiedSignature) {
                         verified = true;
                     }
                 }
             }
         } catch (PackageManager.NameNotFoundException e) {
             Log.e(TAG, "Received NameNotFoundException for package: " + pkgName, e);
         }

         return verified;
    }

    /**
     * Needs non-null uri and context, though uri is only tested for null and never read. Any
     * exception raised during verification is logged and becomes false.
     */
    public boolean isValidClient(Context context, Uri uri, String callingPackage) {
        boolean isValid = false;
        if(uri != null && context != null) {
            try {
                    isValid = verifyPackageSignature(context, callingPackage);

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return isValid;
    }

}
