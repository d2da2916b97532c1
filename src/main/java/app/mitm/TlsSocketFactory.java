/*
 * Apache HttpClient socket factory that opens TLS sockets from an SSLContext built with the key
 * and trust managers given to the constructor. The context is created lazily on first use and
 * reused for every later socket, so the managers must be ready before the first connection.
 * connectSocket takes a socket from createSocket or makes one, binds it locally if asked, then
 * connects using the timeouts from HttpParams.
 */
package app.mitm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TlsSocketFactory implements SocketFactory, LayeredSocketFactory {

    private SSLContext sslContext = null;
    private KeyManager[] keyManagers;
    private TrustManager[] trustManagers;

    @Override
    public Socket createSocket() throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        return getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    public TlsSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers) {
        this.keyManagers = keyManagers;
        this.trustManagers = trustManagers;
    }

    /**
     * Any error from creating or initializing the context is wrapped in an IOException that
     * carries only the message, so the original exception type and stack trace are lost.
     */
    private SSLContext getSslContext() throws IOException {
        if (sslContext == null) {
            try {
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyManagers, trustManagers, null);
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        }
        return sslContext;
    }

    @Override
    public Socket connectSocket(final Socket socket, final String host, final int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {

        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A socket passed in must be an SSLSocket or the cast throws ClassCastException; a null
        // socket is replaced by a new unconnected one from the context.
        SSLSocket sslSocket = (SSLSocket) ((socket != null) ? socket : createSocket());

        if (localAddress != null || localPort > 0) {
            // we need to bind explicitly
            if (localPort < 0) {
                // we have the freedom to choose what port to bind the socket
                // to
                localPort = 0;
            }
            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslSocket.bind(isa);
        }
        // A connection timeout of 0 from the params means waiting without limit; the read timeout
        // is applied only after the connection is made.
        sslSocket.connect(remoteAddress, connTimeout);
        sslSocket.setSoTimeout(soTimeout);
        return sslSocket;
    }

    @Override
    public boolean equals(Object obj) {
        // Any two instances compare equal whatever their managers, which matches hashCode being
        // the same for all instances.
        return ((obj != null) && obj.getClass().equals(TlsSocketFactory.class));
    }

    @Override
    public int hashCode() {
        return TlsSocketFactory.class.hashCode();
    }

    @Override
    public boolean isSecure(Socket socket) {
        return (true);
    }
}
