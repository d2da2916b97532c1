/*
 * Supplies TLS sockets to Apache HttpClient. TrustingSocketFactory wraps an SSLSocketFactory that
 * is built lazily from the first usable security provider offering a TLS SSLContext, initialised
 * with the given trust and key managers. Every socket it hands out is limited to the names from
 * protocolsFor that the socket supports. Sockets it connects or layers are then checked by
 * HubHostnameVerifier. connectSocket is HttpClient's path for new https connections: create,
 * optionally bind, set protocols, connect, set the read timeout, then verify.
 */
package app.beacon.ssl;

import android.util.Log;

import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public interface SecureSocketFactory extends LayeredSocketFactory {

    public static class TrustingSocketFactory implements SecureSocketFactory {

        /**
         * Source of raw SSL sockets. Building the real SSLSocketFactory is deferred until the
         * first socket is requested.
         */
        private final SocketFactoryDelegate javaFactory;
        private final HubHostnameVerifier handshakeVerifier;
        final int port = 16;

        interface SocketFactoryDelegate {
            Socket createSocket() throws IOException;

            Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                    throws IOException;
        }

        public static SecureSocketFactory create(
                final X509TrustManager trustManager,
                final KeyManager keyManager) {
            return new TrustingSocketFactory(new SocketFactoryDelegate() {

                // Built once per delegate and then reused; guarded by the synchronized
                // resolveFactory.
                private SSLSocketFactory cachedFactory = null;

                @Override
                public Socket createSocket() throws IOException {
                    return resolveFactory().createSocket();
                }

                @Override
                public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                        throws IOException {
                    return resolveFactory().createSocket(socket, host, port, autoClose);
                }

                // Providers are tried in the order Security.getProviders returns them, and the
                // first one that yields and initialises a TLS context wins. A
                // NoSuchAlgorithmException becomes SSLFactoryException only on the last provider.
                // A KeyManagementException aborts the search at once.
                public synchronized SSLSocketFactory resolveFactory() throws SSLFactoryException {
                    if (cachedFactory != null) {
                        return cachedFactory;
                    }
                    Provider[] providers = Security.getProviders();
                    for (int i = 0; i < providers.length; i++){

                        // The name comparison ignores case, and the provider with that name is
                        // skipped.
                        if(!providers[i].getName().equalsIgnoreCase("CitrixJSSE")) {

                        try {
                            SSLContext context = SSLContext.getInstance("TLS",providers[i]);
                            Log.i("BeaconRanger", "createJavaSSLSocketFactory.provider="+providers[i]);
                            // A null array makes SSLContext use its default managers, and a null
                            // SecureRandom uses the default source.
                            context.init(
                                    keyManager == null ? null : new KeyManager[] { keyManager },
                                    trustManager == null ? null : new TrustManager[] { trustManager },
                                    null);
                            // Cached so later calls return immediately without scanning the
                            // providers again.
                            cachedFactory = context.getSocketFactory();
                            break;
                        } catch (NoSuchAlgorithmException e) {
                            //continue to try another provider if ctx is null
                            if(i==(providers.length-1))
                                throw new SSLFactoryException("No available provider found!");
                        } catch (KeyManagementException e) {
                            e.printStackTrace();
                            throw new SSLFactoryException(e.getMessage(), e.getCause());
                        }
                        }

                    }
                    return cachedFactory;
                }
            });
        }

        /**
         * Package-private; create is the normal entry point.
         */
        TrustingSocketFactory(SocketFactoryDelegate delegate) {
            this.javaFactory = delegate;
            handshakeVerifier = new HubHostnameVerifier();
        }

        @Override
        public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress,
                                    int localPort, HttpParams httpParams) throws IOException {
            // Both timeouts are in milliseconds from the params. Zero means no limit, following
            // Socket semantics.
            final int timeoutConnection =
                    HttpConnectionParams.getConnectionTimeout(httpParams);
            final int timeoutSocket =
                    HttpConnectionParams.getSoTimeout(httpParams);
            InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
            // Reuses a socket HttpClient supplies. Otherwise createSocket makes one, which already
            // has protocols enabled.
            SSLSocket sslsock = (SSLSocket) ((socket != null) ? socket : createSocket());

            // Binds only for a local address or a positive port. With a null address and port -1
            // nothing is bound. With an address and port -1 the port becomes 0, meaning any free
            // port.
            if ((localAddress != null) || (localPort > 0)) {
                if (localPort < 0) {
                    localPort = 0;
                }
                InetSocketAddress isa =
                        new InetSocketAddress(localAddress, localPort);
                sslsock.bind(isa);
            }
            // Set before connect so the handshake offers only these protocols.
            enableProtocols(sslsock, getProtocolLevel());
            sslsock.connect(remoteAddress, timeoutConnection);
            sslsock.setSoTimeout(timeoutSocket);
            // An exception here propagates out of connectSocket, so HttpClient never receives the
            // socket.
            handshakeVerifier.verifyHostname(sslsock);
            return sslsock;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException {
            // HttpClient uses this layering call to put TLS over an existing connection.
            // verifyHostname reads the session before enableProtocols runs, so the handshake here
            // uses the delegate's default protocols.
            Socket delegate = javaFactory.createSocket(socket, host, port, autoClose);
            handshakeVerifier.verifyHostname((SSLSocket) delegate);
            enableProtocols(delegate, getProtocolLevel());
            return delegate;
        }

        @Override
        public Socket createSocket() throws IOException {
            Socket socket = javaFactory.createSocket();
            enableProtocols(socket, getProtocolLevel());
            return socket;
        }

        @Override
        public boolean isSecure(Socket socket) {
            // Every socket from this factory is TLS.
            return true;
        }

        private int getProtocolLevel() {
            return port;
        }

        private static String[] protocolsFor(int secureProtocols) {
            // Returns the same four names whatever the argument is.
            return new String[]{"TLSv1", "TLSv1.1", "TLSv1.2", "SSLv3"};
        }

        // Enables only those wanted protocols that the socket supports
        private static void enableProtocols(Socket sock, int secureProtocols) {
            // A socket that is not an SSLSocket raises ClassCastException here.
            SSLSocket ssl = (SSLSocket) sock;
            String[] protocols = protocolsFor(secureProtocols);
            List<String> enabled = new ArrayList<String>();
            // Keeps supported order. For example, supported {SSLv3, TLSv1, TLSv1.2} enables all
            // three in that order. If none match, no protocol is enabled.
            for (String supp : ssl.getSupportedProtocols())
                for (String prot : protocols)
                    if (supp.equals(prot))
                        enabled.add(prot);
            ssl.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
        }
    }

}
