package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.Debug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The TLS socket factory of the crypto kit, here built on the platform's JSSE: each factory that
 * getSocketFactory hands out has its own trust managers, protocol versions and chain-building
 * policy. The parts that need the kit's native library are a stand-in: FIPS mode cannot be
 * switched on (setFIPSMode answers false), and PKCS#11 smart-card keys are not reached, so the
 * client-certificate selector is only held for the callers that read it back.
 */
public class CitrixSSLSocketFactory extends SSLSocketFactory {

    /** Protocol mask bits, as the callers compute them (SslProxy.legacyProtocolMask, tls12ProtocolMask). */
    private static final String[] PROTOCOL_BITS = {"TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};

    private static final int STATUS_NO_PROTOCOL = 0;

    private static CCKConfig.ComplianceMode s_compliance = CCKConfig.ComplianceMode.SSLSDK_OPEN;
    private static ClientCertificateSelector s_certificateSelector;

    private final List<X509TrustManager> m_trustManagers = new ArrayList<>();
    private boolean m_trustAll = false;
    private String[] m_protocols;

    public static CitrixSSLSocketFactory getSocketFactory() {
        return new CitrixSSLSocketFactory();
    }

    public static synchronized void setupSSLSDK() {
        setupSSLSDK(null, CCKConfig.ComplianceMode.SSLSDK_OPEN);
    }

    /** Sets up the SDK with a smart card's PKCS#11 function table; 0 sets it up without one. */
    public static synchronized void setupSSLSDK(int functionTable) {
        setupSSLSDK();
        if (functionTable != 0) {
            setupPKCS11(functionTable, null);
        }
    }

    /** The SDK data configures the native kit, which this JSSE factory does not use. */
    public static synchronized void setupSSLSDK(byte[][] sdkData, CCKConfig.ComplianceMode complianceMode) {
        s_compliance = complianceMode;
        Debug.logd("setupSSLSDK compliance=" + complianceMode);
    }

    public static synchronized void terminateSSLSDK() {
        s_compliance = CCKConfig.ComplianceMode.SSLSDK_OPEN;
    }

    public static synchronized CCKConfig.ComplianceMode getCurrentCompliance() {
        return s_compliance;
    }

    public static synchronized void setupPKCS11(long pkcs11Handle, SmartcardPINCallback pinCallback) {
        Debug.logw("PKCS#11 keys need the native crypto kit; smart card certificates are not offered");
    }

    /** @return 1 in FIPS mode, 0 otherwise; the platform's JSSE is never in FIPS mode */
    public static int getFIPSMode() {
        return 0;
    }

    /** @return whether the mode is now in force; FIPS mode (1) needs the native kit and is refused */
    public static boolean setFIPSMode(int mode) {
        return mode == 0;
    }

    /**
     * The platform's PKIX path building validates the server's chain under either policy, so the
     * policy is only logged.
     */
    public void setChainBuildingPolicy(CCKConfig.ChainBuildingPolicy policy) {
        Debug.logd("chain building policy " + policy);
    }

    /** Accepts any server certificate; only internal test builds ask for this. */
    public void setTrustAll(boolean trustAll) {
        m_trustAll = trustAll;
    }

    /**
     * Enables the TLS versions whose bits are set: 1 TLSv1, 2 TLSv1.1, 4 TLSv1.2, 8 TLSv1.3; the
     * first two only while CCKFeature.FEATURE_LEGACY_PROTOCOLS is switched on.
     * @throws CitrixSSLException when the mask names no version that the platform supports
     */
    public void setProtocolVersion(int protocolMask) throws CitrixSSLException {
        List<String> supported;
        try {
            supported = Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getProtocols());
        } catch (GeneralSecurityException e) {
            throw new CitrixSSLException("No TLS context: " + e.getMessage(), STATUS_NO_PROTOCOL);
        }
        List<String> protocols = new ArrayList<>();
        for (int bit = 0; bit < PROTOCOL_BITS.length; bit++) {
            if (bit < 2 && !CitrixSSLContext.isFeatureEnabled(CCKFeature.FEATURE_LEGACY_PROTOCOLS)) {
                continue;
            }
            if ((protocolMask & (1 << bit)) != 0 && supported.contains(PROTOCOL_BITS[bit])) {
                protocols.add(PROTOCOL_BITS[bit]);
            }
        }
        if (protocols.isEmpty()) {
            throw new CitrixSSLException("No supported TLS version in mask 0x" + Integer.toHexString(protocolMask), STATUS_NO_PROTOCOL);
        }
        m_protocols = protocols.toArray(new String[0]);
    }

    public void setClientCertificateSelector(ClientCertificateSelector selector) {
        synchronized (CitrixSSLSocketFactory.class) {
            s_certificateSelector = selector;
        }
    }

    public ClientCertificateSelector getClientCertificateSelector() {
        synchronized (CitrixSSLSocketFactory.class) {
            return s_certificateSelector;
        }
    }

    public void clearTrustManagers() {
        m_trustManagers.clear();
    }

    public void addTrustManager(X509TrustManager trustManager) {
        m_trustManagers.add(trustManager);
    }

    private SSLSocketFactory delegate() throws IOException {
        try {
            TrustManager[] trustManagers;
            if (m_trustAll) {
                trustManagers = new TrustManager[] {new TrustAllManager()};
            } else if (!m_trustManagers.isEmpty()) {
                trustManagers = new TrustManager[] {new AllOfTrustManager(m_trustManagers)};
            } else {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                trustManagers = tmf.getTrustManagers();
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustManagers, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS setup failed: " + e.getMessage(), e);
        }
    }

    private Socket configure(Socket socket) {
        if (m_protocols != null && socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(m_protocols);
        }
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return configure(delegate().createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return configure(delegate().createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return configure(delegate().createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return configure(delegate().createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configure(delegate().createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configure(delegate().createSocket(address, port, localAddress, localPort));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return ((SSLSocketFactory) SSLSocketFactory.getDefault()).getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return ((SSLSocketFactory) SSLSocketFactory.getDefault()).getSupportedCipherSuites();
    }

    /** A server is trusted when every trust manager that was added accepts its chain. */
    private static final class AllOfTrustManager implements X509TrustManager {
        private final List<X509TrustManager> managers;

        AllOfTrustManager(List<X509TrustManager> managers) {
            this.managers = new ArrayList<>(managers);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
            for (X509TrustManager manager : managers) {
                manager.checkClientTrusted(chain, authType);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
            for (X509TrustManager manager : managers) {
                manager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            List<X509Certificate> issuers = new ArrayList<>();
            for (X509TrustManager manager : managers) {
                issuers.addAll(Arrays.asList(manager.getAcceptedIssuers()));
            }
            return issuers.toArray(new X509Certificate[0]);
        }
    }

    private static final class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
