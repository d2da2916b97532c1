/*
 * Provides one process-wide SSLSocketFactory for the server side of tunnel TLS connections. Its
 * key managers are generated by the crypto API, and it uses the default trust managers. Only the
 * layered createSocket overload, which wraps an already accepted socket, switches the result to
 * server mode and sets a timeout and keep-alive. The other overloads and the cipher-suite queries
 * forward to the delegate unchanged.
 */
package app.tunnel2;

import android.content.Context;

import com.pelvaro.mvpn.error.TunnelException;
import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.crypto.exception.CryptoException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ServerTlsSocketFactory extends SSLSocketFactory {

    private static ServerTlsSocketFactory instance;

    private final SSLSocketFactory delegate;
    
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
        // Wraps an accepted socket as the server side of the TLS handshake
        SSLSocket sslSocket = (SSLSocket) delegate.createSocket(socket, s, i, b);
        // Reads block for at most 60000 ms, or 60 seconds, before a SocketTimeoutException is
        // thrown.
        sslSocket.setSoTimeout(60000);
        sslSocket.setKeepAlive(true);
        // In server mode this end answers the handshake and presents the certificate from the
        // tunnel key managers.
        sslSocket.setUseClientMode(false);
        return sslSocket;
    }

    private ServerTlsSocketFactory(Context context) throws TunnelException {
        try {
            KeyManager[] keyManagers = createTunnelKeyManagers(context);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null trust managers and a null secure random select the installed providers'
            // defaults.
            sslContext.init(keyManagers, null, null);

            this.delegate = sslContext.getSocketFactory();
        } catch (Exception e) {
            // Crypto and TLS failures alike are wrapped as TunnelException, leaving instance null
            // so the next getInstance call tries again.
            throw new TunnelException(e);
        }
    }

    public synchronized static ServerTlsSocketFactory getInstance(Context context) throws TunnelException {
        if (ServerTlsSocketFactory.instance == null) {
            ServerTlsSocketFactory.instance = new ServerTlsSocketFactory(context);
        }

        return ServerTlsSocketFactory.instance;
    }

    public static KeyManager[] createTunnelKeyManagers(Context context) throws CryptoException {
        // The singleton constructor calls this once. Being public and static, it can also be
        // called directly by other code.
        return CryptoAPI.getInstance(context, CryptoAPI.CryptoType.CITRIX_CRYPTO).generateTunnelKeyManager();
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
