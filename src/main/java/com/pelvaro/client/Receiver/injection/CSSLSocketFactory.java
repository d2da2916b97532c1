/*
 * Loads and initializes the CCK native library and security providers once per process, then lets
 * callers switch one shared instance between default and smart card modes. Initialization runs in
 * the static block, so it finishes before getInstance can return. The mode field is changed only
 * inside synchronized methods, and entering smart card mode installs a PKCS11 function table and a
 * certificate selector built from the current activity.
 */
package com.pelvaro.client.Receiver.injection;

import com.galrinex.android.middleware.FipsOpenSSL;
import com.galrinex.android.middleware.JniMiddleware;
import com.pelvaro.cck.CCK;
import com.pelvaro.cck.jce.CitrixJCE;
import com.pelvaro.cck.jsse.CitrixJSSE;
import com.pelvaro.cck.jsse.keystore.CitrixKeyChain;
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.smartcard.BaiNative;
import com.pelvaro.client.Receiver.repository.smartcard.SmartcardCertificateSelector;
import com.pelvaro.client.Receiver.util.TestEnvironment;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.security.Security;

/**
 * Sets up the CCK security providers and switches the sdk between default and smart card mode
 */
public class CSSLSocketFactory {
    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static CSSLSocketFactory instance = null;
    /**
     * Stays NOTSET until setDefaultMode or toggleSmartCardMode changes it.
     */
    SSLSDKSetup mode = SSLSDKSetup.NOTSET;
    
    static {
        initializeCck();
    }

    /**
     * gets an instance
     *
     * @return the instance
     */
    public static synchronized CSSLSocketFactory getInstance() {
        // The method is synchronized on the class, so concurrent first calls still create exactly
        // one instance.
        if (instance == null) {
            instance = new CSSLSocketFactory();
        }
        return instance;
    }
    
    static void initializeCck() {
        // Under Robolectric nothing is loaded or registered, so the providers are absent in those
        // test runs.
        if (!TestEnvironment.isRobolectric()) { // skipped when running under tests
        
            CCK.loadLibraryCCKAll();
            CCK.enableTraces(false);
            CCK.init();
            // Registration changes the process-wide provider list, so it affects every later
            // provider lookup in the app, not just this class.
            Security.insertProviderAt(new CitrixJCE(false), 0);
            Security.insertProviderAt(new CitrixJSSE(), 1);
            CitrixKeyChain.prepareForUse(CitrixApplication.getAppContext(), "workspace");
            
        }
    }
    
    /**
     * Sets the sdk to default mode
     */
    public synchronized void setDefaultMode() {
        this.mode = SSLSDKSetup.DEFAULT;
    }
    
    /**
     * Toggles the mode of the sdk
     */
    public synchronized void toggleSmartCardMode() {
        
        // NOTSET and DEFAULT both take this branch: NOTSET goes to SCARD, and a second call then
        // moves SCARD to DEFAULT.
        if (mode != SSLSDKSetup.SCARD) {
            AppLogger.verbose("CSSLSocketFactory", "CCK is in normal mode, so changing it smart card mode");
            // Needs a current activity from the application; it is wrapped as FipsOpenSSL, then
            // JniMiddleware, then BaiNative, whose function table feeds setupPKCS11.
            FipsOpenSSL middleware = new FipsOpenSSL(CitrixApplication.getInstance().getCurrentActivity());
            JniMiddleware jniMiddleware = new JniMiddleware(middleware);
            BaiNative baiNative = new BaiNative(jniMiddleware);
            com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory.setupPKCS11(baiNative.getBaiFunctionTable(), SmartcardCertificateSelector.getInstance());
            mode = SSLSDKSetup.SCARD;
            
            CitrixSSLSocketFactory.getSocketFactory().setClientCertificateSelector(SmartcardCertificateSelector.getInstance());
        } else {
            AppLogger.verbose("CSSLSocketFactory", "CCK is already in smartcard mode so changing it normal mode");
            mode = SSLSDKSetup.DEFAULT;
        }
    }
 
    
    enum SSLSDKSetup {
        SCARD, DEFAULT, NOTSET
    }
}
