/*
 * Builds TLS socket factories for the Apache HTTP client and applies the app's TLS protocol
 * setting and hostname check to the sockets they hand out. Factory wraps an IFactory strategy: the
 * strategy supplies the underlying SSLSocketFactory and raw sockets, and Factory adds hostname
 * verification on layered and connected sockets and restricts their enabled protocols. One
 * strategy is built on a plain JSSE SSLContext and the other on the cck.jsse factory, though the
 * latter still makes its sockets through an internal JSSE strategy. The protocol number is read
 * again whenever a socket's protocol list is set.
 */
package com.pelvaro.client.Receiver.injection;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;
import com.pelvaro.client.Receiver.repository.validators.HostNameValidator;
import com.pelvaro.client.gui.ReceiverConfigManager;
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;
import com.pelvaro.cck.jsse.ssl.CCKConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public interface HttpClientSocketFactory<TSocketFactory> extends LayeredSocketFactory {

    /**
     * In Factory this forwards to the strategy, which builds the factory lazily and can throw
     * SSLFactoryException on that first build.
     */
    TSocketFactory getSSLSocketFactory() throws SSLFactoryException;

    /**
     * Adapter that lets a HttpClientSocketFactory also be used where a plain Apache SocketFactory
     * is required; each method forwards unchanged, so hostname checks and protocol limits remain
     * those of the wrapped mSF.
     */
    class DummyApacheHttpClientSocketFactory implements SocketFactory, LayeredSocketFactory {
        private final HttpClientSocketFactory<SSLSocketFactory> mSF;

        public DummyApacheHttpClientSocketFactory(HttpClientSocketFactory<SSLSocketFactory> socketFactory) {
            mSF = socketFactory;
        }

        @Override
        public Socket createSocket() throws IOException {
            return mSF.createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            return mSF.createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
            return mSF.connectSocket(sock, host, port, localAddress, localPort, params);
        }

        @Override
        public boolean isSecure(Socket sock) throws IllegalArgumentException {
            return mSF.isSecure(sock);
        }
    }

    class Factory<TSocketFactory> implements HttpClientSocketFactory<TSocketFactory> {
        private static final String TAG = "HttpClientSocketFactory";

        /**
         * One validator serves all sockets of this factory; it is used in the layered createSocket
         * and after connecting in connectSocket.
         */
        private final HostNameValidator mValidator = new HostNameValidator();
        /**
         * Strategy that owns the underlying factory; set once in the constructor and never
         * replaced.
         */
        private final IFactory<TSocketFactory> mSF;


        /**
         * Either argument may be null, in which case SSLContext.init uses the platform default
         * managers for that slot.
         */
        public static HttpClientSocketFactory<SSLSocketFactory> createJavaSSLSocketFactory(@Nullable final X509TrustManager tm, @Nullable final KeyManager km) {
            return new HttpClientSocketFactory.Factory<>(new IFactory<SSLSocketFactory>() {
                // Built on first use and then cached; the synchronized getter keeps concurrent
                // first calls from building two contexts.
                private SSLSocketFactory mSF = null;

                @Override
                public synchronized SSLSocketFactory getSSLSocketFactory() throws SSLFactoryException {
                    if (mSF != null) {
                        return mSF;
                    }
                    try {
                        SSLContext sslc = SSLContext.getInstance("TLS");
                        sslc.init(km == null ? null : new KeyManager[]{km}, tm == null ? null : new TrustManager[]{tm}, null);

                        mSF = sslc.getSocketFactory();
                    } catch (NoSuchAlgorithmException | KeyManagementException e) {
                        // Both caught types extend GeneralSecurityException, so the cast cannot
                        // fail; the wrapper copies the message and the cause, and mSF stays null
                        // so a later call tries again.
                        GeneralSecurityException gsecE = (GeneralSecurityException) e;
                        gsecE.printStackTrace();
                        throw new SSLFactoryException(gsecE.getMessage(),gsecE.getCause());
                    }
                    return mSF;
                }

                @Override
                public Socket createSocket() throws IOException {
                    Socket sc = getSSLSocketFactory().createSocket();
                    // Protocols are limited here already, and Factory's createSocket applies the
                    // same setting again to the socket it returns.
                    configureSocketProtocols(sc, getProtocolNumber());
                    return sc;
                }

                @Override
                public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
                    Socket sc = getSSLSocketFactory().createSocket(socket, host, port, autoClose);
                    configureSocketProtocols(sc, getProtocolNumber());
                    return sc;
                }
            });
        }

        /**
         * Both arguments must be non-null: tm becomes the only trust manager of the cck.jsse
         * factory, and both tm and km also go to the internal JSSE strategy that creates the
         * sockets.
         */
        public static HttpClientSocketFactory<SSLSocketFactory> createCitrixSSLSocketFactory(@NonNull final X509TrustManager tm, @NonNull final KeyManager km) {
            return new HttpClientSocketFactory.Factory<>(new IFactory<SSLSocketFactory>() {
                private CitrixSSLSocketFactory mSF = null;
                private HttpClientSocketFactory<SSLSocketFactory> mInternalFactory = null;

                @Override
                public SSLSocketFactory getSSLSocketFactory() throws SSLFactoryException {
                    if (mSF != null) {
                        return mSF;
                    }
                    try {
                        mSF = CitrixSSLSocketFactory.getSocketFactory();
                        // The returned factory is configured in place; clearing first means tm
                        // alone decides trust.
                        mSF.clearTrustManagers();
                        mSF.addTrustManager(tm);
                        // Example: protocol number 4 gives bitmask 12, and unknown numbers,
                        // including 0, give 14. The value is fixed at the first build, because
                        // later calls return the cached mSF.
                        int tlsBitMask = getBitmaskFromProtocolNumber(getProtocolNumber());
                        mSF.setProtocolVersion(tlsBitMask);
                        int setting = PresenterFactory.getSharedPreferencesPresenter().getSetting(PreferencesContract.SettingType.StrictCertificateValidation);
                        // A StrictCertificateValidation value of 1 selects CHAIN_BUILD_SERVER; any
                        // other value, 0 included, selects CHAIN_BUILD_OS.
                        if (setting == 1) {
                            mSF.setChainBuildingPolicy(CCKConfig.ChainBuildingPolicy.CHAIN_BUILD_SERVER);
                        } else {
                            mSF.setChainBuildingPolicy(CCKConfig.ChainBuildingPolicy.CHAIN_BUILD_OS);
                        }
                    } catch (Exception e) {
                        // Reset so a partly configured factory is never served from the cache, and
                        // the next call starts over.
                        mSF = null;
                        Log.e(TAG, "getSSLSocketFactory: Something Went Wrong", e);
                        throw new SSLFactoryException(e.getMessage(),e.getCause());
                    }
                    return mSF;
                }

                // Sockets from this strategy come from a lazily created JSSE factory built with
                // the same tm and km, not from the cck.jsse factory that getSSLSocketFactory
                // returns.
                private HttpClientSocketFactory<SSLSocketFactory> getInternalSSLSocketFactory() throws SSLFactoryException {
                    if (mInternalFactory != null) {
                        return mInternalFactory;
                    }
                    mInternalFactory = HttpClientSocketFactory.Factory.createJavaSSLSocketFactory(tm, km);
                    return mInternalFactory;
                }

                @Override
                public Socket createSocket() throws IOException {

                    return getInternalSSLSocketFactory().createSocket();
                }

                @Override
                public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
                    return getInternalSSLSocketFactory().createSocket(socket, host, port, autoClose);
                }
            });

        }

        /**
         * Package-private, so callers outside the package obtain instances through the two static
         * create methods.
         */
        Factory(HttpClientSocketFactory.Factory.IFactory<TSocketFactory> tSocketFactory) {
            mSF = tSocketFactory;
        }

        public TSocketFactory getSSLSocketFactory() throws SSLFactoryException {
            return mSF.getSSLSocketFactory();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
        {
            // Layers TLS over an existing socket. The result must be an SSLSocket or the cast
            // throws ClassCastException, and the hostname is checked before the method returns.
            Socket sk = mSF.createSocket(socket, host, port, autoClose);
            mValidator.verifyHostname((SSLSocket) sk);
            // restrict the enabled protocols to the configured TLS versions
            configureSocketProtocols(sk, getProtocolNumber());
            return sk;
        }

        @Override
        public Socket createSocket() throws IOException {
            Socket sk = mSF.createSocket();
            //do not need to verify hostname since will be checked in connectSocket
            configureSocketProtocols(sk, getProtocolNumber());
            return sk;
        }

        @Override
        public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {

            // Both timeouts come from HttpParams: connTimeout bounds connect, and soTimeout
            // becomes the read timeout once the socket is connected.
            final int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
            final int soTimeout = HttpConnectionParams.getSoTimeout(params);
            final InetSocketAddress remoteAddress = new InetSocketAddress(host, port);


            // A socket passed in is reused as is and must be an SSLSocket; when none is given, an
            // unconnected one is made through createSocket.
            SSLSocket sslsock = (SSLSocket) (sock != null ? sock : createSocket());

            // Binds only when a local address or a positive port is requested. For example, a null
            // address with port -1 skips binding, while a given address with port -1 binds to that
            // address on any port.
            if ((localAddress != null) || (localPort > 0)) {
                // we need to bind explicitly
                if (localPort < 0)
                    localPort = 0; // indicates "any"
                InetSocketAddress isa =
                        new InetSocketAddress(localAddress, localPort);
                sslsock.bind(isa);
            }

            // Set before connect so the handshake can only choose among the configured versions.
            configureSocketProtocols(sslsock, getProtocolNumber());
            sslsock.connect(remoteAddress, connTimeout);
            sslsock.setSoTimeout(soTimeout);
            // A socket made by createSocket() gets its only hostname check here, after connect and
            // after the read timeout is set.
            mValidator.verifyHostname(sslsock);
            return sslsock;
        }

        @Override
        //we know our sockets are always secure, so we're always returning true
        public boolean isSecure(Socket socket) throws IllegalArgumentException {
            return true;
        }

        /**
         * Enables the intersection of the socket's supported protocols and the names for tlsv, in
         * the socket's supported order. For example, tlsv 16 on a socket supporting TLSv1, TLSv1.1
         * and TLSv1.2 enables TLSv1 and TLSv1.1. If nothing matches, an empty array is set, and a
         * non-SSL socket makes the cast throw ClassCastException.
         */
        private static void configureSocketProtocols(Socket socket, int tlsv) {
            SSLSocket ssl_sock = (SSLSocket) socket;
            String[] chosen_protocols = tlsProtocolNamesFromVersion(tlsv);
            ArrayList<String> enabled_protocols = new ArrayList<String>();

            Log.i(TAG, "Trying to configure " + Arrays.toString(chosen_protocols));

            String[] supported_protocols = ssl_sock.getSupportedProtocols();
            for (String supported : supported_protocols) {
                for (String protocol : chosen_protocols) {
                    if (supported.equals(protocol)) {
                        enabled_protocols.add(protocol);
                    }
                }
            }

            Log.i(TAG, "Enabling protocols: " + Arrays.toString(enabled_protocols.toArray()));
            ssl_sock.setEnabledProtocols(enabled_protocols.toArray(new String[enabled_protocols.size()]));
        }

        private static String[] tlsProtocolNamesFromVersion(int protocolNumber) {
            // maps the configured protocol number to the JSSE protocol names

            String[] ransomeProtocols; // we support these protocols

            // 8 gives TLSv1.2 only, 16 gives TLSv1 and TLSv1.1, and 4 gives TLSv1.1 and TLSv1.2; 2
            // and any other value, 0 included, give all three.
            switch (protocolNumber) {
                case 8:
                    ransomeProtocols = new String[]{"TLSv1.2"};
                    break;
                case 16:
                    ransomeProtocols = new String[]{"TLSv1", "TLSv1.1"};
                    break;
                case 4:
                    ransomeProtocols = new String[]{"TLSv1.1", "TLSv1.2"};
                    break;
                case 2:
                    ransomeProtocols = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};
                    break;
                default:
                    ransomeProtocols = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};
                    break;
            }
            return ransomeProtocols;
        }

        // maps the configured protocol number to the Citrix SSL SDK protocol bitmask
        private static int getBitmaskFromProtocolNumber(int protocolNumber) {
            int tlsBitMask;
            // Uses the same protocol numbers as tlsProtocolNamesFromVersion; 2 and any unknown
            // value fall through to 14.
            switch (protocolNumber) {
                case 16:
                    tlsBitMask = 6;
                    break;
                case 8:
                    tlsBitMask = 8;
                    break;
                case 4:
                    tlsBitMask = 12;
                    break;
                case 2:
                default:
                    tlsBitMask = 14;
                    break;
            }
            return tlsBitMask;
        }

        /**
         * A nonzero number in the config file wins; 0 there means unset, and the SSLSdkSetting
         * preference is used instead. Because this is read on every call, each newly configured
         * socket sees the current value.
         */
        private static int getProtocolNumber() {
            int configFileProtocolVersion = ReceiverConfigManager.getConfig().getSslSdkProtocolNumber();
            if (configFileProtocolVersion == 0) {
                configFileProtocolVersion = PresenterFactory.getSharedPreferencesPresenter().getSetting(PreferencesContract.SettingType.SSLSdkSetting);
            }
            return configFileProtocolVersion;
        }

        /**
         * Strategy behind Factory: it supplies the underlying factory and raw sockets, and Factory
         * adds hostname checks and protocol limits on top.
         */
        interface IFactory<TSocketFactory> {
            TSocketFactory getSSLSocketFactory() throws SSLFactoryException;

            Socket createSocket() throws IOException;

            Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException;
        }
    }
}
