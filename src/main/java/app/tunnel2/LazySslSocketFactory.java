/*
 * Provides one process-wide SSLSocketFactory whose TLS context is built from the key and trust
 * managers passed to the first getInstance call. The constructor stores both arrays, then
 * getSslContext creates and initialises the context. Every createSocket overload and cipher-suite
 * query forwards to that context's factory. Later getInstance calls return the same instance and
 * ignore their arguments.
 */
package app.tunnel2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Singleton ssl socket factory built from the given key and trust managers
 */
public class LazySslSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;
    private final KeyManager[] keyManagers;
    private final TrustManager[] trustManagers;

    private static LazySslSocketFactory instance;

    /**
     * The null initializer runs before the constructor body, so it does not undo the context
     * created there.
     */
    private SSLContext sslContext = null;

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

    private LazySslSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers) throws IOException {
        this.keyManagers = keyManagers;
        this.trustManagers = trustManagers;
        // Both manager arrays must already be assigned here, since getSslContext reads them.
        this.delegate = getSslContext().getSocketFactory();
    }

    public synchronized static LazySslSocketFactory getInstance(KeyManager[] keyManagers, TrustManager[] trustManagers) throws IOException {
        if (LazySslSocketFactory.instance == null) {
            LazySslSocketFactory.instance = new LazySslSocketFactory(keyManagers, trustManagers);
        }

        return LazySslSocketFactory.instance;
    }

    private SSLContext getSslContext() throws IOException {
        if (sslContext == null) {
            try {
                sslContext = SSLContext.getInstance("TLS");
                // Null arrays are accepted, and SSLContext then uses the installed providers'
                // defaults for that role.
                sslContext.init(keyManagers, trustManagers, null);
            } catch (Exception e) {
                // A lookup or init failure becomes an IOException carrying the original message.
                // It passes through getInstance and leaves instance null, so a later call can try
                // again.
                throw new IOException(e.getMessage());
            }
        }
        return sslContext;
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
