/*
 * Static entry point for a native SSL toolkit. It loads the native libraries, passes SDK setup,
 * teardown and smartcard PKCS#11 setup on to the SSL socket factory, and exposes native switches
 * for FIPS mode, the keystore root and debug tracing. One of the three loadLibrary methods must
 * run first, because every native method here needs its library loaded, and the nativeLoaded flag
 * allows only one load. The remaining helpers format byte arrays as hex, decimal or escaped text
 * for logging.
 */
package com.pelvaro.cck;

import com.pelvaro.cck.jsse.ssl.CCKConfig;
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;
import com.pelvaro.cck.jsse.ssl.SmartcardPINCallback;

public class CCK {
    static final String TAG = "CCK-JAVA";
    /**
     * Set by whichever loadLibrary method succeeds first; any later call only logs an error.
     */
    private static boolean nativeLoaded = false;
    public static final CCKConfig.ComplianceMode DEFAULT_COMPLIANCE_MODE = CCKConfig.ComplianceMode.SSLSDK_OPEN;
    /**
     * Java-side copy of the trace switch, so isDebugEnabled needs no native call; only
     * enableTraces changes it.
     */
    private static boolean debugEnabled = false;
    private static native void nativeEnableDebug(boolean enabled);

    private static native boolean nativeGetFIPSMode();

    private static native boolean nativeKeystoreSetRoot(String keystoreRoot);

    private static native void nativeSetFIPSMode(boolean enabled);

    /**
     * Initialises with no SDK data and the SSLSDK_OPEN compliance mode.
     */
    public static synchronized void init() {
        init(null, DEFAULT_COMPLIANCE_MODE);
    }

    public static synchronized void init(byte[][] sdkData) {
        init(sdkData, DEFAULT_COMPLIANCE_MODE);
    }

    /**
     * Every init overload ends here. The synchronized methods all lock the CCK class, so init,
     * terminate, setupPKCS11 and setKeystoreRoot never overlap with one another.
     */
    public static synchronized void init(byte[][] sdkData, CCKConfig.ComplianceMode complianceMode) {
        CitrixSSLSocketFactory.setupSSLSDK(sdkData, complianceMode);
    }

    public static synchronized void terminate() {
        CitrixSSLSocketFactory.terminateSSLSDK();
    }

    public static synchronized void setupPKCS11(long pkcs11Handle, SmartcardPINCallback smartcardPINCallback) {
        CitrixSSLSocketFactory.setupPKCS11(pkcs11Handle, smartcardPINCallback);
    }

    /**
     * Returns the native call's result unchanged.
     */
    public static synchronized boolean setKeystoreRoot(String keystoreRoot) {
        return nativeKeystoreSetRoot(keystoreRoot);
    }

    public static void setFIPSMode(boolean enabled) {
        nativeSetFIPSMode(enabled);
    }

    public static boolean isFIPSMode() {
        return nativeGetFIPSMode();
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * The Java flag is set before the native switch, so Debug's gated methods follow the new value
     * even if the native call throws.
     */
    public static void enableTraces(boolean enableDebug) {
        debugEnabled = enableDebug;
        nativeEnableDebug(enableDebug);
    }

    public static CCKConfig.ComplianceMode getCurrentCompliance() {
        return CitrixSSLSocketFactory.getCurrentCompliance();
    }

    /**
     * Loads crypto, then ssl, then cck-no-ossl, putting the two libraries that cck-no-ossl needs
     * ahead of it. If one load throws, the flag stays false and any library already loaded stays
     * loaded.
     */
    public static void loadLibraryCCKAllShared() {
        if (!nativeLoaded) {
            Debug.logw("Loading ALL CCK native modules as separate shared libs (CCK + Openssl). No need to load anything else separately...");
            loadSingleLibrary("crypto");
            loadSingleLibrary("ssl");
            loadSingleLibrary("cck-no-ossl");
            nativeLoaded = true;
            return;
        }
        Debug.loge("Calling CCK.loadLibrary... unnecessarily. Library is already loaded");
    }

    public static void loadLibraryCCKAll() {
        if (!nativeLoaded) {
            Debug.logw("Loading CCK single native module with ALL EMBEDDED components (CCK + Openssl) No need to load anything else separately...");
            loadSingleLibrary("cck");
            nativeLoaded = true;
            return;
        }
        Debug.loge("Calling CCK.loadLibrary... unnecessarily. Library is already loaded");
    }

    /**
     * Loads only cck-no-ossl, so the caller must have loaded crypto and ssl before this runs.
     */
    public static void loadLibraryCCKOnly() {
        if (!nativeLoaded) {
            Debug.logw("Loading CCK native module with CCK component ONLY. libcrypto.so and libssl.so NEED to be loaded separately...");
            loadSingleLibrary("cck-no-ossl");
            nativeLoaded = true;
            return;
        }
        Debug.loge("Calling CCK.loadLibrary... unnecessarily. Library is already loaded");
    }

    /**
     * Logs the library search path and the error message, then rethrows the same throwable, so
     * callers still see the failure.
     */
    private static void loadSingleLibrary(String libraryName) {
        try {
            System.loadLibrary(libraryName);
        } catch (Throwable throwable) {
            Debug.loge("Cannot find native library [" + libraryName + "]! Using java.libray.path= " + System.getProperty("java.library.path"));
            Debug.loge(throwable.getMessage());
            throw throwable;
        }
    }

    /**
     * Digit table indexed by a 4-bit value from 0 to 15.
     */
    private static String hexs = "0123456789ABCDEF";

    /**
     * Formats the bytes as [length|HEX]. Masking with 15 undoes sign extension, so byte -85 gives
     * (-85>>4)&15 = 10 and -85&15 = 11, which is "AB", and {1, -85} becomes [2|01AB].
     */
    public static String prettyHexBytes(byte[] buf) {
        StringBuffer sb = new StringBuffer(buf.length * 2);
        for (byte b : buf) {
            sb.append(hexs.charAt((b >> 4) & 15));
            sb.append(hexs.charAt(b & 15));
        }
        return "[" + buf.length + "|" + sb.toString() + "]";
    }

    /**
     * b & 255 reads each byte as unsigned, so {1, -1} becomes [2|1 255]. trim drops the trailing
     * space, and an empty array gives [0|].
     */
    public static String prettyDecBytes(byte[] buf) {
        StringBuffer sb = new StringBuffer(buf.length * 3);
        for (byte b : buf) {
            sb.append(b & 255);
            sb.append(' ');
        }
        return "[" + buf.length + "|" + sb.toString().trim() + "]";
    }

    /**
     * Same format over buf[offset, offset+length); the prefix is the slice length, and a slice
     * that runs past the array end throws ArrayIndexOutOfBoundsException.
     */
    public static String prettyHexBytes(byte[] buf, int offset, int length) {
        StringBuffer sb = new StringBuffer(length * 2);
        for (int i = 0; i < length; i++) {
            byte b = buf[offset + i];
            sb.append(hexs.charAt((b >> 4) & 15));
            sb.append(hexs.charAt(b & 15));
        }
        return "[" + length + "|" + sb.toString() + "]";
    }

    /**
     * Turns CR and LF into the two-character escapes \r and \n and quotes the result. Other bytes
     * are cast straight to char with no charset, so a negative byte becomes a char at U+FF80 or
     * above.
     */
    public static String sensiblyStringified(byte[] buf, int offset, int length) {
        StringBuffer sb = new StringBuffer(length * 2);
        for (int i = 0; i < length; i++) {
            byte b = buf[offset + i];
            if (b == 13) {
                sb.append("\\r");
            } else if (b == 10) {
                sb.append("\\n");
            } else {
                sb.append((char) b);
            }
        }
        return "\"" + sb.toString() + "\"";
    }
}
