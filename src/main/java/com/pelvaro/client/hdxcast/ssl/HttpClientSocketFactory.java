/*
 * Supplies TLS sockets to Apache HttpClient as a LayeredSocketFactory. Impl takes raw sockets from
 * an IFactory and, before handing any out, restricts their enabled protocols to whichever of
 * TLSv1, TLSv1.1 and TLSv1.2 the socket supports. createJavaSSLSocketFactory builds the IFactory,
 * which lazily creates and caches one SSLContext socket factory from the first usable security
 * provider, using the given trust and key managers. connectSocket ties these together: it takes or
 * creates a socket, binds it, configures its protocols and then connects with the params'
 * timeouts.
 */
package com.pelvaro.client.hdxcast.ssl;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public interface HttpClientSocketFactory<TSocketFactory> extends LayeredSocketFactory {
    TSocketFactory getSSLSocketFactory() throws SSLFactoryException;

    /**
     * Every socket factory call is forwarded to mSF; Impl itself holds no socket state.
     */
    static class Impl<TSocketFactory> implements HttpClientSocketFactory<TSocketFactory> {
        private static final String CCSDK_NAME = "CitrixJSSE";
        final int protocolVersion = 0x10;
        private final IFactory<TSocketFactory> mSF;

        Impl(IFactory<TSocketFactory> tSocketFactory) {
            mSF = tSocketFactory;
        }

        @Override
        public TSocketFactory getSSLSocketFactory() throws SSLFactoryException {
            return mSF.getSSLSocketFactory();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Wraps an already connected socket, as layered connections need, and then narrows its
            // protocols.
            Socket sk = mSF.createSocket(socket, host, port, autoClose);
            configureSocketProtocols(sk, getProtocolNumber());
            return sk;
        }

        @Override
        public Socket createSocket() throws IOException {
            Socket sk = mSF.createSocket();
            configureSocketProtocols(sk, getProtocolNumber());
            return sk;
        }

        @Override
        public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
                                    int localPort, HttpParams params) throws IOException {
            int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
            int soTimeout = HttpConnectionParams.getSoTimeout(params);

            InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
            // A caller-supplied socket must be an SSLSocket or the cast throws ClassCastException.
            // With none supplied, createSocket gives an unconnected socket whose protocols are
            // already set.
            SSLSocket sslsock = (SSLSocket)((sock != null) ? sock : createSocket());

            // Binds only when a local address or a positive port is requested. A negative port is
            // clamped to 0, so a set localAddress with localPort -1 binds to that address on an
            // ephemeral port.
            if ((localAddress != null) || (localPort > 0)) {
                if (localPort < 0)
                    localPort = 0;
                InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
                sslsock.bind(isa);
            }

            // Repeated here because a caller-supplied socket has not passed through createSocket.
            configureSocketProtocols(sslsock, getProtocolNumber());
            // A connTimeout of 0 makes connect wait without limit; the read timeout is applied
            // only once connected.
            sslsock.connect(remoteAddress, connTimeout);
            sslsock.setSoTimeout(soTimeout);

            return sslsock;
        }

        @Override
        public boolean isSecure(Socket socket) throws IllegalArgumentException {
            // Reports every socket as secure regardless of the argument.
            return true;
        }
        private static void configureSocketProtocols(Socket socket, int tlsv) {

            SSLSocket ssl_sock = (SSLSocket)socket;

            //
            // Get the TLS protocol names for the current TLS protocol version.
            //
            String[] chosen_protocols = tlsProtocolNamesFromVersion(tlsv);

            //
            // Get the list of enabled protocols.
            //
            ArrayList<String> enabled_protocols = new ArrayList<String>();
            String[] supported_protocols = ssl_sock.getSupportedProtocols();
            // Keeps the intersection in the order of the supported list. For example, supported
            // {SSLv3, TLSv1, TLSv1.2, TLSv1.3} yields enabled {TLSv1, TLSv1.2}, dropping SSLv3 and
            // TLSv1.3.
            for (String supported : supported_protocols) {
                for (String protocol : chosen_protocols) {
                    if (supported.equals(protocol)) {

                        enabled_protocols.add(protocol);
                    }
                }
            }

            //
            // Set the enabled protocols.
            //
            ssl_sock.setEnabledProtocols(enabled_protocols.toArray(new String[enabled_protocols.size()]));
        }
        private static String[] tlsProtocolNamesFromVersion(int protocolNumber) {
            return new String[]{"TLSv1","TLSv1.1","TLSv1.2"};
        }

        private int getProtocolNumber() {
            return 0x10;
        }

        public static HttpClientSocketFactory<SSLSocketFactory> createJavaSSLSocketFactory(final X509TrustManager tm, final KeyManager km) {
            return new HttpClientSocketFactory.Impl<SSLSocketFactory>(new IFactory<SSLSocketFactory>() {
                private SSLSocketFactory mSF = null;
                @Override
                public synchronized SSLSocketFactory getSSLSocketFactory() throws SSLFactoryException {
                    if (mSF == null) {
                        Provider[] providersList = Security.getProviders();
                        for (int providerIndex = 0; providerIndex < providersList.length; providerIndex++) {
                            // Providers are tried in Security's preference order, skipping the one
                            // whose name equals CCSDK_NAME when case is ignored.
                            if (!providersList[providerIndex].getName().equalsIgnoreCase(CCSDK_NAME)) {
                                try {
                                    SSLContext sslc = null;
                                    sslc = SSLContext.getInstance("TLS", providersList[providerIndex]);
                                    Log.i("HubScreen", "createJavaSSLSocketFactory.provider=" + providersList[providerIndex]);
                                    sslc.init((km == null) ? null : new KeyManager[] { km },
                                            (tm == null) ? null : new TrustManager[] { tm },
                                            null);
                                    mSF = sslc.getSocketFactory();
                                    break;
                                }
                                catch (NoSuchAlgorithmException e) {
                                    // A provider without TLS is skipped; only when it is the last
                                    // in the list does the search fail with SSLFactoryException.
                                    if (providerIndex == providersList.length - 1) {
                                        throw new SSLFactoryException("No available provider found!");
                                    }
                                }
                                catch (KeyManagementException e) {
                                    e.printStackTrace();
                                    // An initialisation failure stops the search at once instead
                                    // of trying the next provider.
                                    throw new SSLFactoryException(e.getMessage(), e.getCause());
                                }
                            }
                        }
                    }
                    return mSF;
                }
                @Override
                public Socket createSocket() throws IOException {
                    // Both socket methods go through getSSLSocketFactory, so the first socket
                    // request triggers context creation.
                    return getSSLSocketFactory().createSocket();
                }
                @Override
                public Socket createSocket(Socket socket, String host, int port,
                                           boolean autoClose) throws IOException {
                    return getSSLSocketFactory().createSocket(socket, host, port, autoClose);
                }
            });
        }
        /**
         * Source of the raw sockets and the underlying factory that Impl wraps.
         */
        static interface IFactory<TSocketFactory> {
            Socket createSocket() throws IOException;
            Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException;
            TSocketFactory getSSLSocketFactory() throws SSLFactoryException;
        }
    }
}
