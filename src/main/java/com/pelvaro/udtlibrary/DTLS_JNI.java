/*
 * Bridges Java to a native DTLS layer used with UDT sockets. initialize first tears down earlier
 * native setup when the last run returned 0. It then gathers CA certificates, loading system ones
 * when none are passed, and initialises the native SSL layer with them and a compliance mode.
 * Finally it binds a socket id and host name to a context, handing native code a reflective Method
 * that it calls to fetch CRLs over HTTP. The static sslsdkStatus records the native state, and
 * initialize and terminate are synchronized on the class so they cannot interleave.
 */
package com.pelvaro.udtlibrary;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;

public class DTLS_JNI {

    /**
     * Native code receives this by ordinal, so reordering the constants changes the integer it
     * sees.
     */
    enum ComplianceMode {
        SSLSDK_OPEN, SSLSDK_SP_800_52
    };

    static ComplianceMode complianceMode = ComplianceMode.SSLSDK_OPEN;

    /**
     * Used only when the javax.net.ssl.trustStore property is unset, and tried before
     * defaultCaPath.
     */
    private static final String judgedCaPath =
        System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "jssecacerts";
    private static final String defaultCaPath =
        System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";

    private static native int nativeInitContextAndSetPolicy(int nSocketId, String hostName, Object crlmethod);

    private static native int nativeInitSSLSDK(long pHandle, Object[] cas, int complianceMode);

    private static native int nativeTerminate();

    /**
     * -2 marks no live native session. A 0 stored from nativeInitSSLSDK marks a live one, which
     * the next initialize terminates first.
     */
    private static int sslsdkStatus = -2;

    // CRL download callback handed to native code; looked up by its name "a" via reflection
    private static byte[] a(String strCrlUrl) {
        // Returns the whole response body for HTTP 200, read in 2048-byte chunks until end of
        // stream. Any other status, or any exception, yields null.
        try {
            URL url = new URL(strCrlUrl);
            HttpURLConnection conn;
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int size = 0;
                while ((size = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, size);
                }
                return outputStream.toByteArray();
            }
            return null;
        } catch (Exception e) {

            Log.d("DTLS_JNI", "CRL download error.");
            return null;
        }
    }

    /**
     * Tries the AndroidCAStore provider first. Only if that throws does it fall back through three
     * file keystores in turn, keeping the first that loads. It returns null when none loads or
     * when reading certificates fails.
     */
    private static Object[] loadAndroidCaCerts() {

        KeyStore keyStore = null;

        try { //for Android ICS+ devices
            keyStore = KeyStore.getInstance("AndroidCAStore");
            // AndroidCAStore takes no stream or password; loading with nulls fills it from the
            // system certificates.
            keyStore.load(null, null);
            Log.d("DTLS_JNI", "Loaded Android ICS+ keystore. Implementation provided by " + keyStore.getProvider().getName());

        } catch (Throwable ex) {
            Log.d("DTLS_JNI", "Loading Android ICS+ keystore fails with: " + ex);
            keyStore = loadKeyStore("/data/system/security/cacerts.bks", "BKS", null);

            if (keyStore == null) {
                // Uses the standard javax.net.ssl store properties when set, otherwise the
                // jssecacerts path and the default keystore type.
                keyStore =
                    loadKeyStore(System.getProperty("javax.net.ssl.trustStore", judgedCaPath),
                        System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()),
                        System.getProperty("javax.net.ssl.trustStorePassword"));
            }

            if (keyStore == null) {
                keyStore =
                    loadKeyStore(System.getProperty("javax.net.ssl.trustStore", defaultCaPath),
                        System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()),
                        System.getProperty("javax.net.ssl.trustStorePassword"));
            }
        }

        if (null == keyStore) { // did not survive the above drill: does not look good.

            Log.d("DTLS_JNI", "a keystore with Android CAs could not be loaded!");

            return null;
        }

        // Each certificate is stored as its encoded byte array, so the returned Object array holds
        // one byte array for each alias whose certificate encoded.
        try { // grab certs in an ArrayList

            Enumeration<String> aliases = keyStore.aliases();
            ArrayList<byte[]> arr = new ArrayList<byte[]>();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                java.security.cert.Certificate aCert = null;
                try {

                    aCert = keyStore.getCertificate(alias);
                    arr.add(aCert.getEncoded());
                } catch (CertificateEncodingException ex) {

                    Log.d("DTLS_JNI", "*** could not add cert with alias: [" + alias + "] due to ex: " + ex.getMessage());
                }
            }

            Log.d("DTLS_JNI", "Added " + arr.size() + " certificates.");

            return arr.toArray();
        } catch (Throwable ex) {
            Log.d("DTLS_JNI", "Problem getting CAs: " + ex);
            ex.printStackTrace(System.err);
            return null;
        }
    }

    /**
     * Returns null when the file is missing or when loading fails for any reason. A null password
     * is passed to KeyStore.load as null.
     */
    private static KeyStore loadKeyStore(String path, String type, String password) {
        try {
            File f = new File(path);
            KeyStore ks = null;
            if (f.exists()) {
                ks = KeyStore.getInstance(type);
                FileInputStream is = new FileInputStream(f);
                ks.load(is, password != null ? password.toCharArray() : null);
                is.close();
                Log.d("DTLS_JNI", "Loaded old-style keystore (" + ks.size() + " entries) at: " + path);
                return ks;
            } else {
                Log.d("DTLS_JNI", "CA keystore at [" + path + "] does NOT exist!");
            }
        } catch (Throwable ex) {
            //If a key store with Android CAs cannot be loaded the result is the same as if one with no CAs is.
            Log.d("DTLS_JNI", "Exception while opening Android CA store [" + path + "] Returning empty");
        }
        return null;
    }

    public static synchronized void initialize(UDT_JNI.UDTSOCKET nSocketId, String hostName, long pHandle, Object[] cas, ComplianceMode mode)
        throws UDT_JNI.UDTException {

        // Status 0 means the previous initialize succeeded, so that native state is torn down
        // before setting up again.
        if (sslsdkStatus == 0) {
            terminate();
            sslsdkStatus = -2;
        }

        // if a set of CA certificates is not present we try to load the system ones
        if (cas == null) {

            cas = loadAndroidCaCerts();

            if (cas == null) {
                throw new UDT_JNI.UDTException("No system CA store!");
            }
        }

        sslsdkStatus = nativeInitSSLSDK(pHandle, cas, mode.ordinal());
        // 137 is accepted alongside 0, but only 0 makes the next initialize call terminate first.
        if ((sslsdkStatus != 0) && (137 != sslsdkStatus)) {
            throw new UDT_JNI.UDTException("SSLSDK could not initialize. Status is " + sslsdkStatus);
        }

        try {
            // The method is found by its name and its single String parameter, so renaming a or
            // changing its signature makes initialize throw UDTException.
            Method crlMethod = DTLS_JNI.class.getDeclaredMethod("a", new Class[] { String.class });
            nativeInitContextAndSetPolicy(nSocketId.getSocketId(), hostName, crlMethod);
        } catch (NoSuchMethodException e) {
            Log.e("DTLS_JNI", "could not find crl download method in DTLS_JNI.");
            throw new UDT_JNI.UDTException("No crl download method found");
        }
    }

    public static synchronized void terminate() {
        // Status is set back to -2 whatever nativeTerminate returns, so a following initialize
        // skips its own terminate call.
        nativeTerminate();
        sslsdkStatus = -2;
    }

}
