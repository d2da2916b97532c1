/*
 * Adapts a JSSE SSLSocketFactory to Apache HttpClient's LayeredSocketFactory contract and adds
 * protocol selection and host name checks to the sockets it makes. Impl hands socket creation to
 * an IFactory and then limits the enabled protocols. connectSocket binds, connects with the
 * connection timeout, sets the read timeout and verifies the host. The layered createSocket also
 * verifies the host. createJavaSSLSocketFactory supplies the IFactory, which builds a TLS
 * SSLContext on first use from the first suitable security provider and reuses its factory for
 * every later socket.
 */
package com.pelvaro.client.pasdk.beacon.ssl;

import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;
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

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Exposes the wrapped factory type as TSocketFactory so callers can reach the JSSE object behind
 * the Apache socket factory.
 */
public interface HttpClientSocketFactory<TSocketFactory> extends
        LayeredSocketFactory {
    /**
     * Returns the underlying SSL socket factory, creating it on first use.
     */
    TSocketFactory getSSLSocketFactory() throws SSLFactoryException;

    /**
     * Keeps no socket state of its own: all creation goes through mSF, and the protocol and host
     * checks are applied on top of it.
     */
    static class Impl<TSocketFactory> implements
            HttpClientSocketFactory<TSocketFactory> {
        /**
         * Minimal creation contract; each implementation decides how the underlying factory is
         * built and cached.
         */
        interface IFactory<TSocketFactory> {
            TSocketFactory getSSLSocketFactory() throws SSLFactoryException;

            Socket createSocket() throws IOException;

            Socket createSocket(Socket socket, String host, int port,
                    boolean autoClose) throws IOException;
        }

        private final IFactory<TSocketFactory> mSF;

        Impl(IFactory<TSocketFactory> sf) {
            mSF = sf;
        }

        @Override
        public TSocketFactory getSSLSocketFactory() throws SSLFactoryException {
            return mSF.getSSLSocketFactory();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                boolean autoClose) throws IOException {
            // Protocols must be set before verifyHostname, because getSession in verifyHostname
            // starts the handshake, and enabled protocols set after it no longer apply.
            Socket sk = mSF.createSocket(socket, host, port, autoClose);
            configureSocketProtocols(sk, getProtocolNumber());
            // The cast requires mSF to return an SSLSocket; any other type throws
            // ClassCastException.
            verifyHostname((SSLSocket) sk, host);

            return sk;
        }

        @Override
        public Socket createSocket() throws IOException {         
            // An unconnected socket cannot be verified yet, so connectSocket checks the host after
            // it connects.
            Socket sk = mSF.createSocket();

            configureSocketProtocols(sk, getProtocolNumber());

            return sk;
        }

        @Override
        public Socket connectSocket(Socket sock, String host, int port,
                InetAddress localAddress, int localPort, HttpParams params)
                throws IOException {
            // Both timeouts are in milliseconds, and 0 means no limit under the Apache params.
            int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
            int soTimeout = HttpConnectionParams.getSoTimeout(params);

            InetSocketAddress remoteAddress = new InetSocketAddress(host, port);

            // A socket handed in by the connection manager is reused, otherwise createSocket makes
            // a fresh one. In both cases a non-SSL socket makes the cast throw.
            SSLSocket sslsock = (sock != null) ? (SSLSocket) sock
                    : (SSLSocket) createSocket();

            // Binds only when a local address or a positive local port is requested. For example,
            // localAddress set and localPort -1 binds to that address on port 0, so the system
            // picks the port.
            if ((localAddress != null) || (localPort > 0)) {

                // we need to bind explicitly
                if (localPort < 0)
                    localPort = 0; // indicates "any"

                InetSocketAddress isa = new InetSocketAddress(localAddress,
                        localPort);
                sslsock.bind(isa);
            }

            // Covers a socket handed in from outside createSocket; for a fresh socket it repeats
            // the same setting.
            configureSocketProtocols(sslsock, getProtocolNumber());

            // connect using the connection timeout
            sslsock.connect(remoteAddress, connTimeout);
            // apply the socket read timeout
            sslsock.setSoTimeout(soTimeout);

            // Checked after connect so that the handshake started by getSession runs against the
            // real peer. A mismatch closes the socket before any caller gets it.
            verifyHostname(sslsock, host);

            return sslsock;
        }

        /**
         * Checks that the peer certificate matches the requested host name.
         */
        private static void verifyHostname(SSLSocket socket, String host)
                throws IOException {
            // getSession starts the handshake if it has not yet run.
            SSLSession session = socket.getSession();
            // Uses the platform default verifier that HttpsURLConnection applies, so its name
            // matching rules decide the result.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host,
                    session)) {
                // Closing before the throw means the rejected connection is not left open.
                socket.close();
                throw new SSLPeerUnverifiedException("Hostname " + host
                        + " not verified");
            }
        }

        @Override
        public boolean isSecure(Socket socket) throws IllegalArgumentException {
            // Every socket from this factory is TLS, so any socket is reported as secure without
            // being inspected.
            return true;
        }

        /**
         * Enables only those of the chosen protocols that the socket supports.
         */
        private static void configureSocketProtocols(Socket socket, int tlsv) {
            SSLSocket ssl_sock = (SSLSocket) socket;

            // figure out which protocols we need to enable
            String[] chosen_protocols = tlsProtocolNamesFromVersion(tlsv);

            // choose the list of protocols that are available to be enabled
            ArrayList<String> enabled_protocols = new ArrayList<String>();
            // The result keeps the order of the socket's supported list and holds each name at
            // most once, since the chosen names are distinct. For example, a socket supporting
            // SSLv3, TLSv1 and TLSv1.2 ends up with SSLv3, TLSv1, TLSv1.2 and no TLSv1.1. If
            // nothing matches, an empty array is set.
            String[] supported_protocols = ssl_sock
                    .getSupportedProtocols();
            for (String supported : supported_protocols) {
                for (String protocol : chosen_protocols) {
                    if (supported.equals(protocol))
                        enabled_protocols.add(protocol);
                }
            }

            // configure the socket to use the specified protocols
            ssl_sock.setEnabledProtocols(enabled_protocols
                    .toArray(new String[enabled_protocols.size()]));
        }

        private static String[] tlsProtocolNamesFromVersion(int protocolNumber) {
            return new String[] { "TLSv1", "TLSv1.1", "TLSv1.2", "SSLv3" };
        }

        final int protocolVersion = 16;

        private int getProtocolNumber() {
            return protocolVersion;

        }

        /**
         * Name of a security provider that getSSLSocketFactory skips, compared without regard to
         * case.
         */
        private static final String CCSDK_NAME = "CitrixJSSE";

        /**
         * Either argument may be null; a null one reaches SSLContext.init as null, so the
         * provider's defaults are used for that side.
         */
        public static HttpClientSocketFactory<SSLSocketFactory> createJavaSSLSocketFactory(
                final X509TrustManager tm, final KeyManager km) {
            return new Impl<SSLSocketFactory>(
                    new HttpClientSocketFactory.Impl.IFactory<SSLSocketFactory>() {
                        // Cached factory, built once under the method's lock and then shared by
                        // all sockets.
                        private SSLSocketFactory mSF = null;

                        @Override
                        public synchronized SSLSocketFactory getSSLSocketFactory()
                                throws SSLFactoryException {
                            // Because the method is synchronized, concurrent first calls build
                            // only one context.
                            if (mSF == null) {

                                Provider[] providersList = Security
                                        .getProviders();

                                // Providers are tried in the platform's preference order. The
                                // first one, other than the skipped name, that offers TLS is used,
                                // and the loop stops there.
                                for (int providerIndex = 0; providerIndex < providersList.length; providerIndex++) {
                                    if (!providersList[providerIndex].getName()
                                            .equalsIgnoreCase(CCSDK_NAME)) {
                                        try {
                                            SSLContext sslc = SSLContext
                                                    .getInstance("TLS",
                                                            providersList[providerIndex]);

                                            Log.i("BeaconRanger",
                                                    "createJavaSSLSocketFactory.provider="
                                                            + providersList[providerIndex]);

                                            sslc.init(km == null ? null
                                                    : new KeyManager[] { km },
                                                    tm == null ? null
                                                            : new TrustManager[] { tm },
                                                    null);

                                            mSF = sslc.getSocketFactory();

                                            break;
                                        } catch (NoSuchAlgorithmException e) {
                                            // A provider without TLS is passed over; only a
                                            // failure at the last index reports that no provider
                                            // was found.
                                            if (providerIndex == providersList.length - 1) {
                                                throw new SSLFactoryException(
                                                        "No available provider found!");
                                            }

                                        } catch (KeyManagementException e) {
                                            e.printStackTrace();
                                            // A failed init is not retried with another provider;
                                            // it ends the search with an SSLFactoryException.
                                            throw new SSLFactoryException(
                                                    e.getMessage(),
                                                    e.getCause());
                                        }
                                    }
                                }
                            }

                            return mSF;
                        }

                        @Override
                        public Socket createSocket() throws IOException {
                            // Each call goes through the cached factory, so only the first socket
                            // pays the cost of building the context.
                            return getSSLSocketFactory().createSocket();
                        }

                        @Override
                        public Socket createSocket(Socket socket, String host,
                                int port, boolean autoClose) throws IOException {
                            return getSSLSocketFactory().createSocket(socket,
                                    host, port, autoClose);
                        }
                    });
        }
    }
}
