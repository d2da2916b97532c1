/*
 * Creates TLS sockets for Apache HttpClient's LayeredSocketFactory, narrowing each socket's
 * enabled protocols to a set chosen from a numeric TLS setting. TlsSocketFactoryImpl forwards
 * socket creation to a DelegateSocketFactory, then applies SslSocketConfigurer and
 * configureProtocols. The delegate built by createSocketFactory lazily creates the underlying SSL
 * factory with one trust manager, a protocol version and a chain-building policy. The TLS setting
 * is read on every use, from the receiver configuration first and the stored preferences second.
 * getSslSocketFactory must run before createSocket or setClientCertificateSelector, because the
 * delegate reads its factory field without a null check.
 */
package app.factory;

import app.proxy.SslProxy;
import app.receiver.ReceiverConfigHolder;
import app.ssl.SslSocketConfigurer;

import com.pelvaro.cck.jsse.ssl.CCKConfig;
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;
import com.pelvaro.cck.jsse.ssl.ClientCertificateSelector;
import com.pelvaro.client.Receiver.contracts.PreferencesStore;
import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public interface TlsSocketFactory extends LayeredSocketFactory {

    void setClientCertificateSelector(ClientCertificateSelector clientCertificateSelector);

    Object getSslSocketFactory() throws SSLFactoryException;

    class TlsSocketFactoryImpl implements TlsSocketFactory {
        private final SslSocketConfigurer sslConfigurer = new SslSocketConfigurer();
        private final DelegateSocketFactory delegate;

        /**
         * Layers TLS over an already connected socket: the delegate wraps it, SslSocketConfigurer
         * adjusts it, then the protocols are narrowed. The result must be an SSLSocket, or the
         * cast throws ClassCastException.
         */
        @Override
        public Socket createSocket(
                Socket socket,
                String host,
                int port,
                boolean autoClose)
                throws IOException {
            socket = delegate.createSocket(socket, host, port, autoClose);
            sslConfigurer.configure((SSLSocket) socket);
            configureProtocols(socket, getConfiguredTlsSetting());
            return socket;
        }

        @Override
        public Socket createSocket() throws IOException {
            Socket socket = delegate.createSocket();
            configureProtocols(socket, getConfiguredTlsSetting());
            return socket;
        }

        TlsSocketFactoryImpl(DelegateSocketFactory delegate) {
            this.delegate = delegate;
        }

        /**
         * Gives package-visible access to the private setting lookup; the delegate uses it to pick
         * the SSL factory's protocol version.
         */
        static int getTlsSetting() {
            return getConfiguredTlsSetting();
        }

        /**
         * Keeps only the names that appear both in the socket's supported list and in the chosen
         * set, in the socket's own order. Example: the chosen set {"TLSv1.2","TLSv1.3"} on a
         * socket supporting TLSv1, TLSv1.1, TLSv1.2 and TLSv1.3 enables [TLSv1.2, TLSv1.3]. If
         * none match, an empty array is passed to setEnabledProtocols.
         */
        private static void configureProtocols(Socket sock, int tlsProtocolNumber) {
            SSLSocket socket = (SSLSocket) sock;
            String[] protocols = getProtocolNames(tlsProtocolNumber);
            ArrayList<String> supportedProtocols = new ArrayList<>();
            AppLogger.warn("HttpClientSocketFactory", "Trying to configure chosen " + Arrays.toString(protocols));
            for (String supportedProtocol : socket.getSupportedProtocols()) {
                for (String p: protocols) {
                    if (supportedProtocol.equals(p)) {
                        supportedProtocols.add(p);
                    }
                }
            }
            AppLogger.warn("HttpClientSocketFactory", "Enabling supported tls protocols:  " + Arrays.toString(supportedProtocols.toArray()));
            socket.setEnabledProtocols(supportedProtocols.toArray(new String[supportedProtocols.size()]));
        }

        public static TlsSocketFactory createSocketFactory(X509TrustManager trustManager) {
            return new TlsSocketFactoryImpl(new DelegateSocketFactory() {
                // Built on the first getSslSocketFactory call and reused afterwards; it is null
                // until then, and again after a failed build.
                private CitrixSSLSocketFactory factory = null;

                @Override
                public Socket createSocket() throws IOException {
                    return factory.createSocket();
                }

                @Override
                public Socket createSocket(
                        Socket s,
                        String host,
                        int port,
                        boolean autoClose) throws IOException {
                    return factory.createSocket(s, host, port, autoClose);
                }

                @Override
                public void setClientCertificateSelector(ClientCertificateSelector clientCertificateSelector) {
                    factory.setClientCertificateSelector(clientCertificateSelector);
                }

                // Lazily builds and caches the factory. Existing trust managers are cleared before
                // the supplied one is added, and the protocol version comes from the current TLS
                // setting. A StrictCertificateValidation value of 1 selects server chain building;
                // any other value selects OS chain building.
                @Override
                public CitrixSSLSocketFactory getSslSocketFactory() throws SSLFactoryException {
                    if (factory != null) {
                        return factory;
                    }
                    try {
                        factory = CitrixSSLSocketFactory.getSocketFactory();
                        factory.clearTrustManagers();
                        factory.addTrustManager(trustManager);
                        int protocolVersion = getProtocolVersion(getTlsSetting());
                        factory.setProtocolVersion(protocolVersion);

                        final PreferencesStore store = ComponentFactory.createPreferencesStore();
                        if (store.getIntSetting(PreferencesContract.SettingType.StrictCertificateValidation) == 1) {
                            factory.setChainBuildingPolicy(CCKConfig.ChainBuildingPolicy.CHAIN_BUILD_SERVER);
                        } else {
                            factory.setChainBuildingPolicy(CCKConfig.ChainBuildingPolicy.CHAIN_BUILD_OS);
                        }
                    } catch (Exception ex) {
                        // Resetting the field means the next call retries the whole setup instead
                        // of returning a partly configured factory.
                        factory = null;
                        AppLogger.info("HttpClientSocketFactory", "getSSLSocketFactory: Something Went Wrong" + ex.getLocalizedMessage());
                        throw new SSLFactoryException(ex.getMessage(), ex.getCause());
                    }
                    return factory;
                }
            });

        }

        /**
         * Converts the setting into the SSL factory's protocol version. It uses
         * SslProxy.tls12ProtocolMask when AndroidUtil reports the TLS upgrade enabled and
         * legacyProtocolMask otherwise; the same check picks the table in getProtocolNames.
         */
        static int getProtocolVersion(int tlsProtocolNumber) {
            AppLogger.warn("HttpClientSocketFactory", "tls protocol number selected   " + String.valueOf(tlsProtocolNumber));
            int returnedTlsVersion;
            if (AndroidUtil.isTlsUpgradeEnabled()) {
                returnedTlsVersion = SslProxy.tls12ProtocolMask(tlsProtocolNumber);
            } else {
                returnedTlsVersion = SslProxy.legacyProtocolMask(tlsProtocolNumber);
            }
            return returnedTlsVersion;
        }

        // A non-zero value from the receiver configuration takes precedence over the stored preference.
        private static int getConfiguredTlsSetting() {
            int tlsProtocolNumber = ReceiverConfigHolder.getSettings().getSslSdkProtocolNumberValue();
            if (tlsProtocolNumber != 0) {
                return tlsProtocolNumber;
            }
            // A zero from the configuration falls through to a new preferences store on each call.
            // The stored value is returned as is, so zero or any unlisted number reaches
            // getProtocolNames' default branch.
            final PreferencesStore store = ComponentFactory.createPreferencesStore();
            return store.getIntSetting(PreferencesContract.SettingType.SSLSdkSetting);
        }

        /**
         * Maps the setting to protocol names, using two tables chosen by
         * AndroidUtil.isTlsUpgradeEnabled(). With the upgrade on, 2 and 16 are not listed and fall
         * to the default {"TLSv1.2","TLSv1.3"}, the same as 1. With it off, 8 yields {"TLSv1.3"},
         * while the default is {"TLSv1","TLSv1.1","TLSv1.2"}.
         */
        static String[] getProtocolNames(final int protocolNumber) {
            if (AndroidUtil.isTlsUpgradeEnabled()) {
                switch (protocolNumber) {
                    case 1:
                        return new String[]{"TLSv1.2", "TLSv1.3"};
                    case 4:
                        return new String[]{"TLSv1.2"};
                    case 8:
                        return new String[]{"TLSv1.3"};
                    default:
                        return new String[]{"TLSv1.2", "TLSv1.3"};
                }
            } else {
                switch (protocolNumber) {
                    case 1:
                        return new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};
                    case 2:
                        return new String[]{"TLSv1.1", "TLSv1.2"};
                    case 4:
                        return new String[]{"TLSv1.2"};
                    case 8:
                        return new String[]{"TLSv1.3"};
                    case 16:
                        return new String[]{"TLSv1", "TLSv1.1"};
                    default:
                        return new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};
                }
            }
        }

        @Override
        public void setClientCertificateSelector(ClientCertificateSelector clientCertificateSelector) {
            delegate.setClientCertificateSelector(clientCertificateSelector);
        }

        @Override
        public Object getSslSocketFactory() throws SSLFactoryException {
            return delegate.getSslSocketFactory();
        }

        /**
         * Connects an SSL socket for HttpClient using the connection and read timeouts from
         * params; a null sock creates a new socket through createSocket().
         */
        @Override
        public Socket connectSocket(
                Socket sock,
                String target,
                int port,
                InetAddress local,
                int lport,
                HttpParams params) throws IOException {
            int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
            int soTimeout = HttpConnectionParams.getSoTimeout(params);
            InetSocketAddress remoteAddress = new InetSocketAddress(target, port);
            SSLSocket sslsock = (SSLSocket) (sock != null ? sock : createSocket());
            try {
                // Binding happens only when a local address or a positive local port is given; a
                // negative port becomes 0, which lets the system pick one.
                if ((local != null) || (lport > 0)) {
                    sslsock.bind(new InetSocketAddress(local, lport < 0 ? 0 : lport));
                }
                {
                    // Protocols are set again here because a passed-in sock may not have come from
                    // createSocket(), and they must be in place before connect.
                    int tlsProtocolNumber = getConfiguredTlsSetting();
                    configureProtocols(sslsock, tlsProtocolNumber);
                }
                sslsock.connect(remoteAddress, connTimeout);
                sslsock.setSoTimeout(soTimeout);
                sslConfigurer.configure(sslsock);
            } catch (Throwable error) {
                if (sslsock != null) {
                    try {
                        sslsock.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                }
                throw error;
            }

            return sslsock;
        }

        @Override
        public boolean isSecure(Socket sock) {
            return true;
        }

        /**
         * The contract the implementation forwards to; createSocketFactory supplies the only
         * implementation shown, backed by the lazily built SSL factory.
         */
        interface DelegateSocketFactory {
            void setClientCertificateSelector(ClientCertificateSelector clientCertificateSelector);

            Object getSslSocketFactory() throws SSLFactoryException;

            Socket createSocket() throws IOException;

            Socket createSocket(
                    Socket s,
                    String host,
                    int port,
                    boolean autoClose) throws IOException;
        }
    }
}
