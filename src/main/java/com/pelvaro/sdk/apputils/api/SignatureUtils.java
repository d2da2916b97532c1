package com.pelvaro.sdk.apputils.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Signature Utilities class
 * Static utility methods to check package / apk signatures
 */
public class SignatureUtils
{
    private static final Logger logger = Logger.getLogger("SigUtils");
    // certificate hashes of known signing certificates
    public static int[] knownSignatureHashes = {
            -165073,
            6409724,
            6432821,
            2344333,
            3149260,
            1187513,
            749826,
    };

    /**
     * Local helper to centralise checking of known signatures
     * @param packageName Package name to use in log statements
     * @param hash to check
     * @return boolean indicating whether the hash code passed is a known one
     */
    private static boolean isKnownSignature(String packageName, int hash)
    {
        boolean found = false;
        for (int knownSignatureHash : knownSignatureHashes)
        {
            if (hash == knownSignatureHash)
            {
                logger.debug1("Found known signature for " + packageName);
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Get all "signatures" for a package - this is all the elements of the certificate chain used to sign the APK
     * @param context Base Context on which to use to get the PackageManager
     * @param packageName is the String name of the package to get signatures for
     * @return Array of Signature objects if successful, or null on failure (e.g. no such package on the device)
     */
    private static Signature[] getPackageSignatures(Context context, String packageName)
    {
        Signature[] signatures = null;
        PackageManager packageManager;
        if ((packageManager = context.getPackageManager()) != null)
        {
            try
            {
                PackageInfo pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

                if (pkgInfo != null)
                {
                    if (pkgInfo.signatures == null || pkgInfo.signatures.length == 0)
                    {
                        logger.critical("There are no package signatures at all from PackageManager for " + packageName);
                    }
                    else
                    {
                        signatures = pkgInfo.signatures;
                    }
                }
            }
            catch (PackageManager.NameNotFoundException ex)
            {
                logger.error("NameNotFoundException for package " + packageName, ex);
            }
        }
        return signatures;
    }

    /**
     * Get the APK signing certificates for a package
     * @param context Base Context on which to use to get the PackageManager
     * @param packageName is the String name of the package to get signatures for
     * @return Array of Signature objects if successful, or null on failure (e.g. no such package on the device)
     */
    private static Signature[] getApkSignatures(Context context, String packageName)
    {
        Signature[] signatures = null;

        PackageManager packageManager;
        if ((packageManager = context.getPackageManager()) != null)
        {
            try
            {
                // unlike getSignatures, we should ask PackageManager to GET_SIGNING_CERTIFICATES
                PackageInfo pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);

                if (pkgInfo != null)
                {
                    if (pkgInfo.signingInfo != null)
                    {
                        signatures = pkgInfo.signingInfo.getApkContentsSigners();
                    }
                    else
                    {
                        logger.critical("There are no package signatures at all from PackageManager for " + packageName);
                    }
                }
            }
            catch (PackageManager.NameNotFoundException ex)
            {
                logger.error("NameNotFoundException for package " + packageName, ex);
            }
        }

        return signatures;
    }

    /**
     * Calculate a hashcode for a certificate as the sum of its encoded bytes weighted by their position
     * @param certFactory is the current x509 certificate factory used to turn a ByteInputStream into an X.509 Certificate
     * @param certInputStream is the input stream to decode to an X.509 certificate, using the given factory and
     *        calculate it's hashcode (result added to the list)
     * @param currentHashList is the list to which newly generated hashcode will be appended
     */
    private static void addCertificateHash(CertificateFactory certFactory, InputStream certInputStream, List currentHashList)
    {
        try
        {
            int hashCode = 0;
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(certInputStream);
            byte[] encodedBytes = cert.getEncoded();
            for (int i = 0; i < encodedBytes.length; i++)
            {
                hashCode += (encodedBytes[i] * i);
            }
            logger.detail("Calculated certificate hashcode = " + hashCode);
            currentHashList.add(hashCode);
        }
        catch (CertificateException ex)
        {
            // ignore the exception, but log it
            logger.warning("Exception thrown in getSignatures", ex);
        }
    }

    /**
     * Get all the certificates of the given signatures as a list of hashcodes.
     * @param signatures are the signatures of the package used to get all the certificates with
     * @return a list of the hashcode values for all the certificates
     */
    public static List getCertificateHashes(Signature[] signatures)
    {
        ArrayList certHashList = new ArrayList();

        if (signatures == null)
        {
            logger.warning("Signatures array is null.");
        }
        else
        {
            try
            {
                CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                if (certFactory == null)
                {
                    // cannot make progress if we don't have a certificate factory
                    logger.warning("Failed to get CertFactory for x509");
                }
                else
                {
                    logger.detail("Found " + signatures.length + " signature(s).");
                    for (Signature signature : signatures)
                    {
                        // decode each signature as an X.509 certificate and add its hash to the list
                        ByteArrayInputStream certStream = new ByteArrayInputStream(signature.toByteArray());
                        addCertificateHash(certFactory, certStream, certHashList);
                    }
                }
            }
            catch (Exception ex)
            {
                // ignore the exception, but log it
                logger.warning("Exception thrown in getSignatures", ex);
            }
        }
        return certHashList;
    }

    /**
     * Check if a package has the certificate with a specific hash in its signatures
     * @param signatures is the signatures of the certs to check
     * @param packageName is the name to use when looking up the key (for logging)
     * @param expectedHashCode is the certificate hash to match.  If 0, then the first certificate is checked for a "known" signature
     * @return true if the certificate with the matching hash was found in the signatures array
     */
    private static boolean matchesSignatures(Signature[] signatures, String packageName, int expectedHashCode)
    {
        boolean matches = false;
        List certificateHashes = getCertificateHashes(signatures);

        // check if expected certificate hash matches one of the hashes in the array
        for (Object certificateHash : certificateHashes)
        {
            if (expectedHashCode == 0)
            {
                // We don't have an expected hash code so check whether the first one is in the "known" list
                matches = isKnownSignature(packageName, (int) certificateHash);
                break;
            }
            else
            {
                // we have an expected hash code, so check (only) for that
                if (expectedHashCode == (int) certificateHash)
                {
                    matches = true;
                    break;  // early exit
                }
            }
        }

        if (matches)
        {
            logger.debug1("Found known signature for " + packageName);
        }

        return matches;
    }

    /**
     * Check if the signature of a named package matches the expected certificate hashcode
     * @param context Context to get PackageManager from (should be the application context)
     * @param packageName package who's signature is to be checked
     * @param expectedHashCode is the expected certificate hashCode to match.  If 0, then check for a "known" signature
     * @return true if the signature of the named package contains the passed certificate hashcode
     * @see #verifySignatureMatches(Context, String, int)
     */
    private static boolean matchesPackageSignature(Context context, String packageName, int expectedHashCode)
    {
        return matchesSignatures(getPackageSignatures(context, packageName), packageName, expectedHashCode);
    }

    /**
     * Check if the APK signature of a named package matches the expected certificate hashcode
     * @param context Context to get PackageManager from (should be the application context)
     * @param packageName package who's signature is to be checked
     * @param expectedHashCode is the expected certificate hashCode to match.  If 0, then check for a "known" signature
     * @return true if the signature of the named package contains the passed certificate hashcode
     * @see #verifySignatureMatches(Context, String, int)
     */
    private static boolean matchesApkSignature(Context context, String packageName, int expectedHashCode)
    {
        return matchesSignatures(getApkSignatures(context, packageName), packageName, expectedHashCode);
    }

    /**
     * Check if the signature of a named package matches any known certificate hashcode
     * @param context Context to get PackageManager from (should be the application context)
     * @param packageName package who's signature is to be checked
     * @return true if the signature of the named package contains a certificate with a "known" certificate signature hashcode
     * @see #verifyCallingPackageSignature(Context, String)
     */
    private static boolean matchesPackageKnownSignature(Context context, String packageName)
    {
        return matchesSignatures(getPackageSignatures(context, packageName), packageName, 0);
    }

    /**
     * Check if the APK signature of a named package matches any known certificate hashcode
     * @param context Context to get PackageManager from (should be the application context)
     * @param packageName package who's signature is to be checked
     * @return true if the signature of the named package contains a certificate with a "known" certificate signature hashcode
     * @see #verifyCallingPackageSignature(Context, String)
     */
    private static boolean matchesApkKnownSignature(Context context, String packageName)
    {
        return matchesSignatures(getApkSignatures(context, packageName), packageName, 0);
    }

    /**
     * Get the "signature hash" for the package
     * @param context Context to get PackageManager from (should be the application context)
     * @param packageName package whose signature hash is required
     * @return int of the signature hash for the package, or -1 if there is no such signature
     */
    public static int getSignatureHashForPackage(Context context, String packageName)
    {
        List signatures = getCertificateHashes(getSignaturesForPackage(context, packageName));
        int hash = -1;
        if( signatures.size() > 0 )
        {
            hash = (int)signatures.get(0);
        }
        return hash;
    }

    /**
     * Get the signature hash for the resource
     * @param resource to get properties from
     * @return -1 if no or an invalid MamPublicKeyHash
     */
    public static int getSignatureHashFromResource(Resource resource)
    {
        int resourcePublicKeyHash = -1;

        String pKeyHash = resource.properties.get("MamPublicKeyHash");
        if (pKeyHash != null && pKeyHash.length() != 0)
        {
            try
            {
                resourcePublicKeyHash = Integer.parseInt(pKeyHash);
            }
            catch (NumberFormatException ignored)
            {
                logger.error("Resource " + resource.properties.get("MamBundleID") + " had invalid public key hash = " + pKeyHash);
            }
        }
        else
        {
            logger.error("Resource " + resource.properties.get("MamBundleID") + " does not have property key = MamPublicKeyHash");
        }

        return resourcePublicKeyHash;
    }

    /**
     * static helper to get the "signatures" for a package.
     * @param context Context to use PackageManager from
     * @param packageName name of the package to get signatures for
     * @return array of signatures for the given package
     */
    public static Signature[] getSignaturesForPackage(Context context, String packageName)
    {
        if (context != null && packageName != null && packageName.length() != 0)
        {
            return getApkSignatures(context, packageName);
        }
        else
        {
            logger.warning("Invalid parameters passed to getSignaturesForPackage " + packageName);
            return new Signature[0]; //empty signature set
        }
    }

    /**
     * Check if the signature of a calling package matches any known certificate hashcode
     * @param context Context of the current running package (not the caller!)
     * @param callingPackageName package who's signature is to be checked
     * @return true if the signature of the named package contains a certificate with a "known" certificate signature hashcode
     * @note Common usage would be to check that the caller of a provider is a friendly app
     * SEE ALSO: Binder.getCallingUid and PackageManager.getPackagesForUid
     * @see AppUtils#getCallingPackage(Context)
     */
    public static boolean verifyCallingPackageSignature(Context context, String callingPackageName)
    {
        if (context != null && callingPackageName != null && callingPackageName.length() != 0)
        {
            return matchesApkKnownSignature(context, callingPackageName);
        }
        else
        {
            logger.warning("Invalid parameters passed to verifyCallingPackageSignature " + callingPackageName);
            return false;
        }
    }

    /**
     * Check if the signature of a named package matches the expected certificate hashcode
     * @param context Context of the current running package (not the caller!)
     * @param packageName package who's signature is to be checked
     * @param expectedHashCode is the certificate hashCode name to match.  If 0, then check for a "known" signature
     * @return true if the signature of the named package contains the certificate with matching hashCode
     * @see #verifyCallingPackageSignature(Context, String)
     */
    public static boolean verifySignatureMatches(Context context, String packageName, int expectedHashCode)
    {
        return matchesApkSignature(context, packageName, expectedHashCode);

    }
}
