/*
 * Provides one process-wide SSLSocketFactory for tunnel connections, built once from a TLS
 * context. Its key managers come from ClientCertHelper and its trust managers come from the tunnel
 * configuration. getInstance runs the private constructor, which reads the configuration through
 * getTrustManagers; every createSocket overload and both cipher-suite queries then forward to the
 * resulting delegate. When the configuration carries an accepted-cert PKCS12 store and its
 * password, the store's certificates feed one CompositeTrustManager. Otherwise, or if loading
 * fails, a trust manager factory on a newly created default-type keystore is tried, and null is
 * returned if that also fails.
 */
package app.tunnel2;

import android.content.Context;

import app.mitm.ClientCertHelper;
import app.mitm.CompositeTrustManager;
import com.pelvaro.mvpn.error.TunnelException;
import com.pelvaro.mvpn.interception.MitmLogger;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Singleton socket factory for the tunnel that presents the client cert (if any) and validates
 * servers with the trust store from the tunnel configuration (if any)
 */
public class ClientCertSocketFactory extends SSLSocketFactory {

    private static final MitmLogger log = MitmLogger.getInstance();

    /**
     * Set by the first successful getInstance call and never replaced afterwards.
     */
    private static ClientCertSocketFactory instance;

    private final TunnelConfiguration configuration;
    private final SSLSocketFactory delegate;

    /**
     * Held for callers through setKeyManagers and getKeyManagers. The delegate is built in the
     * constructor from createKeyManagers, not from this field.
     */
    private KeyManager[] keyManagers;

    @Override
    public Socket createSocket(String s, int i) throws IOException {
        return delegate.createSocket(s, i);
    }

    @Override
    public Socket createSocket(String s, int i, InetAddress inetAddress, int i1) throws IOException {
        return delegate.createSocket(s, i, inetAddress, i1);
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        return delegate.createSocket(inetAddress, i);
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress1, int i1) throws IOException {
        return delegate.createSocket(inetAddress, i, inetAddress1, i1);
    }

    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean b) throws IOException {
        return delegate.createSocket(socket, s, i, b);
    }

    private ClientCertSocketFactory(Context context, TunnelConfiguration configuration) throws TunnelException {
        try {
            // Assigned before getTrustManagers runs below, because that method reads this field.
            this.configuration = configuration;
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null secure random lets SSLContext pick its default source. Any failure here,
            // including one from the helper methods, becomes a TunnelException.
            sslContext.init(createKeyManagers(context), getTrustManagers(), null);
            this.delegate = sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new TunnelException(e);
        }
    }

    public synchronized static ClientCertSocketFactory getInstance(Context context, TunnelConfiguration configuration) throws TunnelException {
        // Only the first call's context and configuration are used, and later calls return that
        // instance whatever they pass. A failed first build leaves instance null, so the next call
        // tries again.
        if (instance == null) {
            instance = new ClientCertSocketFactory(context, configuration);
        }

        return instance;
    }

    private KeyManager[] createKeyManagers(Context context) {
        // ClientCertHelper is given a null key-manager array to wrap, and its result goes straight
        // into SSLContext.init.
        return ClientCertHelper.wrapKeyManagers(context, (KeyManager[]) null);
    }

    /**
     * Trust managers from a keystore of the default type
     *
     * @return The trust managers, or null if none could be created
     */
    private TrustManager[] createDefaultTrustManagers() {
        // Logged on every fallback, whether the configuration lacked a trust store or loading it
        // threw.
        log.warning("MITMv2-ClientCertSslSf", "Tunnel configuration did not provide the necessary settings to validate client certs...", null);
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            KeyStore keyStore = KeyStore.getInstance(
                    KeyStore.getDefaultType());
            trustManagerFactory.init(keyStore);

            log.warning("MITMv2-ClientCertSslSf", "Using pre-existing trust managers.", null);
            return trustManagerFactory.getTrustManagers();
        } catch (IllegalStateException | NoSuchAlgorithmException | KeyStoreException e) {
            log.warning("MITMv2-ClientCertSslSf", "No trust managers found.", null);
            // A null array passed to SSLContext.init makes it use the installed providers' default
            // trust managers.
            return null;
        }
    }

    public void setKeyManagers(KeyManager[] keyManagers) {
        this.keyManagers = keyManagers;
    }

    public KeyManager[] getKeyManagers() {
        return keyManagers;
    }

    public TrustManager[] loadTrustManagers(byte[] trustStore, char[] trustStorePassword) {
        try {
            ByteArrayInputStream trustStoreInputStream = new ByteArrayInputStream(trustStore);
            // getKeyStore yields a new PKCS12 keystore. The load call then fills it from the
            // trustStore bytes using the same password.
            KeyStore trustKeyStore = KeyStore.Builder.newInstance("PKCS12", null,
                    new KeyStore.PasswordProtection(trustStorePassword)).getKeyStore();
            trustKeyStore.load(trustStoreInputStream, trustStorePassword);

            // Use the default trust manager created for the input trust store certs
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // Each certificate entry in the loaded store becomes a trust anchor for the
            // default-algorithm trust managers that the composite wraps.
            trustManagerFactory.init(trustKeyStore);

            // Return only one trust manager that wraps the ones of the trust store
            return new X509TrustManager[]{
                    new CompositeTrustManager(trustManagerFactory.getTrustManagers(), null)
            };
        } catch (Exception e) {
            // At this point we know it didn't work
            return createDefaultTrustManagers();
        }
    }

    public TrustManager[] getTrustManagers() {
        TrustManager[] trustManagers;
        if (configuration != null) {
            // Both the store bytes and the password must be present; if either is missing, the
            // default trust managers are used.
            if (configuration.getUserAcceptedCertKeyStore() != null && configuration.getUserAcceptedCertKeyStorePassword() != null) {
                // loadTrustManagers catches every exception and falls back on its own, so this
                // branch never throws.
                trustManagers = loadTrustManagers(configuration.getUserAcceptedCertKeyStore(), configuration.getUserAcceptedCertKeyStorePassword());
                log.info("MITMv2-ClientCertSslSf", "Using tunnel configuration settings to validate client certs.", null);
            } else {
                trustManagers = createDefaultTrustManagers();
            }
        } else {
            trustManagers = createDefaultTrustManagers();
        }
        return trustManagers;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
