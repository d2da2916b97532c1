package com.pelvaro.client.httputilities;

import android.util.Log;

import com.pelvaro.client.LogHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A Socket Factory which restricts the enabled SSL/TLS protocols of the sockets it creates.
 * Implements the LayeredSocketFactory interface used by Apache HttpClient.
 * Client must provide an implementation of IFactory to construct and return SSLSocketFactory objects.
 * 
 * @param <TSocketFactory>  Interface used to construct and return SSLSocketFactory objects
 */
public interface IHttpClientSocketFactory<TSocketFactory> extends LayeredSocketFactory
{
    /**
     * Gets the custom SSL Socket factory delegate used to create sockets.  The factory delegate has
     * additional configuration capabilities not provided by the generic factory interfaces.
     * @return Socket Factory responsible for creating new Sockets.
     * @throws IOException  Error occurred creating a new SSLSocketFactory.
     */
    TSocketFactory getSSLSocketFactory() throws IOException;
    
    /**
     * Generic SocketFactory implementation to manage SSL Socket creation.
     * Both apache and java socket factories can be used as delegates of this factory.
     * 
     * @param <TSocketFactory> Interface used to construct and return concrete SSLSocketFactory objects.
     */
    public static class Factory<TSocketFactory> implements IHttpClientSocketFactory<TSocketFactory>
    {
        private static final String TAG = "HttpClientSocketFactory";
        private final IFactory<TSocketFactory> m_sf;
        public Factory(IFactory<TSocketFactory> f) {m_sf = f;}
        
        @Override
        public TSocketFactory getSSLSocketFactory () throws IOException { return m_sf.getSSLSocketFactory(); }

        @Override
        public Socket createSocket(Socket sock, String host, int port, boolean autoClose) throws IOException
        {
            Socket sk = m_sf.createSocket(sock, host, port, autoClose);
            // Verify hostname
            SocketHelperUtils.verifyHostname((SSLSocket)sk);
            // Restrict the enabled protocols to the configured ones.
            configureSocketProtocols(sk, HttpClientHelper.getProtocolNumber());
            return sk;
        }
        
        @Override
        public Socket createSocket() throws IOException
        {
            Socket sk = m_sf.createSocket();
            configureSocketProtocols(sk, HttpClientHelper.getProtocolNumber());
            return sk;
        }

        @Override
        public Socket connectSocket(
                Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
                    throws IOException {
            int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
            int soTimeout = HttpConnectionParams.getSoTimeout(params);
            final InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
            final SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());
            if ((localAddress != null) || (localPort > 0)) {
                // we need to bind explicitly
                if (localPort < 0) {
                    localPort = 0; // indicates "any"
                }
                InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
                sslsock.bind(isa);
            }
            // Restrict the enabled protocols to the configured ones before connecting.
            configureSocketProtocols(sslsock, HttpClientHelper.getProtocolNumber());
            sslsock.connect(remoteAddress, connTimeout);
            sslsock.setSoTimeout(soTimeout);

            // Verify hostname
            SocketHelperUtils.verifyHostname(sslsock);
            return sslsock;
        }

        @Override
        public boolean isSecure(Socket socket) throws IllegalArgumentException {
            // All sockets created by this factory are secure.
            return true;
        }

        private static void configureSocketProtocols(Socket socket, int tlsv)
        {
            SSLSocket ssl_sock = (SSLSocket)socket;
            String[] chosen_protocols = tlsProtocolNamesFromVersion(tlsv);
            ArrayList<String> enabled_protocols = new ArrayList<>();
            Log.i(TAG, "Trying to configure " + Arrays.toString(chosen_protocols));
            String[] supported_protocols = ssl_sock.getSupportedProtocols();
            for (String supported : supported_protocols)
            {
                for (String protocol : chosen_protocols)
                {
                    if (supported.equals(protocol))
                    {
                        enabled_protocols.add(protocol);
                    }
                }
            }
            Log.i(TAG, "Enabling protocols: " + Arrays.toString(enabled_protocols.toArray()));
            ssl_sock.setEnabledProtocols(enabled_protocols.toArray(new String[enabled_protocols.size()]));
        }
        
        private static String[] tlsProtocolNamesFromVersion(int protocolNumber) {
            String[] ss;
            switch (protocolNumber) {
                case 129:
                    ss = new String[]{"SSLv3"};
                    break;
                case 4:
                    ss = new String[]{"TLSv1.1","TLSv1.2"};
                    break;
                case 8:
                    ss = new String[]{"TLSv1.2"};
                    break;
                default:
                    ss = new String[]{"TLSv1", "TLSv1.1","TLSv1.2"};
                    break;
            }
            return ss;
        }
        
        /**
         * Creates a Factory object backed by a Java standard SSLSocketFactory. A trust manager
         * can be supplied in case the server's certificate was signed by a private CA that is
         * not bundled with the Android operating system.
         * @param tm The X509TrustManager orchestrating the validation of server certificates. May be null.
         * @return A \c Factory object ready to be installed on a client.
         */
        public static IHttpClientSocketFactory<SSLSocketFactory>
        createJavaSSLSocketFactory(final X509TrustManager tm)
        {
            return new IHttpClientSocketFactory.Factory<SSLSocketFactory>
            (new IFactory<SSLSocketFactory>()
                    {
                        private SSLSocketFactory m_csf = null;
                        
                        @Override
                        synchronized public SSLSocketFactory getSSLSocketFactory () throws IOException {
                            if (m_csf != null) return m_csf;
                            try {
                                SSLContext sslc = SSLContext.getInstance("TLS");
                                if (tm != null) {
                                    sslc.init(null, new TrustManager[]{tm}, null);
                                } else {
                                    sslc.init(null, null, null);  // Use bundled trust, no custom trust
                                }
                                m_csf = sslc.getSocketFactory();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return m_csf;
                        }
                        @Override
                        public Socket createSocket() throws IOException
                        {
                            return getSSLSocketFactory().createSocket();
                        }
                        @Override
                        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                                throws IOException
                        {
                            return getSSLSocketFactory().createSocket(socket, host, port, autoClose);
                        }
                        
                    });
        }
        
        /**
         * Creates a Factory object backed by Apache's standard SSLSocketFactory, optionally
         * using the given hostname verifier.
         * @param hnm The name verifier to use with this server validator. May be null.
         * @return A \c Factory object ready to be installed on an HttpClient.
         */
        public static IHttpClientSocketFactory<org.apache.http.conn.ssl.SSLSocketFactory>
        createApacheSSLSocketFactory(final X509HostnameVerifier hnm) {
            return new IHttpClientSocketFactory.Factory<org.apache.http.conn.ssl.SSLSocketFactory>
            (new IFactory<org.apache.http.conn.ssl.SSLSocketFactory>()
                    {
                        private org.apache.http.conn.ssl.SSLSocketFactory m_sf; // The custom factory
                        @Override
                        synchronized public org.apache.http.conn.ssl.SSLSocketFactory
                        getSSLSocketFactory () throws IOException {
                            if (m_sf != null) return m_sf;
                            try {
                                m_sf = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
                                // Verify the server certificate subject name matches the
                                // target socket's hostname.
                                if (hnm != null) m_sf.setHostnameVerifier(hnm);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return m_sf;
                        }
                        @Override
                        public Socket createSocket() throws IOException
                        {
                            return getSSLSocketFactory().createSocket();
                        }
                        @Override
                        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                                throws IOException
                        {
                            return getSSLSocketFactory().createSocket(socket, host, port, autoClose);
                        }
                    });
        }

        public static class SocketHelperUtils 
        {
            private static final int NAME_DNS = 2;
            private static final int NAME_IP = 7;
            /*
             * Verify that the peer certificate's subject alternative names, or failing that its
             * subject CN, match the peer host of the socket's session.
             */
            public static void verifyHostname(SSLSocket socket) throws SSLPeerUnverifiedException, HostnameSSLPeerUnverifiedException, UnknownHostException
            {
                SSLSession session = socket.getSession();

                String hostname = session.getPeerHost(); // The name of the peer host of this SSLSession.
                if (hostname != null) // If we were connected using an InetAddress, then this might be an IP.
                {
                    Certificate[] certs = session.getPeerCertificates(); // Chain of certificates of the peer, or empty list.
                    if (certs == null || certs.length == 0) throw new SSLPeerUnverifiedException("No server certificates found!");

                    // first, find out the type of the certificate 
                    if (!(certs[0] instanceof X509Certificate)) throw new SSLPeerUnverifiedException("Unknown certificate delivered");

                    if (LogHelper.TraceEnabled(2, 2097152L)) {
                        LogHelper.v(2097152L, "Server certificate chain:");
                        for (int i = 0; i < certs.length; i++) {
                            // Log this 
                            LogHelper.v(2097152L, "Certificate["+i+"]=" + certs[i]);
                        }
                    }

                    // Cast peer certificate to an X509 certificate type. Will succeed, as prior check performed.
                    X509Certificate identity_cert = (X509Certificate) certs[0];
                    // Extract Subject Alternative Names (SAN) from the certificate for matching with the hostname.
                    Collection<List<?>> names = null; // List order is [ID (integer value), Name (associated string value)]
                    try {
                        names = identity_cert.getSubjectAlternativeNames();
                        /* If the peer certificate includes a SAN entry matching the target hostname,
                         * the hostname is verified. */
                        boolean seenDNSname = false;
                        boolean seenIP = false;
                        if (names != null) {
                            for (List<?> name : names) {
                                Integer OID = (Integer) name.get(0);
                                switch (OID) {
                                case NAME_IP:
                                    seenIP = true;
                                    String ip = (String) name.get(1);
                                    if (hostname.equals(ip)) {
                                        if (LogHelper.TraceEnabled(2, 2097152L)) 
                                            LogHelper.v(2097152L, "Target SAN IP valid: " + ip);
                                        return;
                                    } 
                                    // else_continue_to_outer_for
                                    break;
                                case NAME_DNS:
                                    seenDNSname = true;
                                    String dns = (String) name.get(1);
                                    if (hostnameMatchesPattern(hostname, dns)) {
                                        if (LogHelper.TraceEnabled(2, 2097152L)) 
                                            LogHelper.v(2097152L, "Target SAN dNSName valid: " + dns);
                                        return;
                                    }
                                    // else_continue_to_outer_for
                                    break; // switch exhausted
                                default:
                                    // continue to next list in outer collection
                                }

                            }
                        }
                        // No SAN names matched for IP or DNS
                    }
                    catch (CertificateParsingException cpe) {}

                    // If we reach here, then no SubjectAltName entry matched, so we try to match
                    // against the principal's name

                    Principal principal = identity_cert.getSubjectDN();
                    String dn = principal.getName();
                    String cn = getCN(dn);
                    if (hostnameMatchesPattern(hostname, cn)) {
                        return; // hostname match succeeded
                    } else {
                        // hostname didn't match--throw SSLPeerUnverifiedException to signal failed validation
                        String error="Server's common name '" + cn  + "' does not match Socket hostname '" + hostname + "'";
                        throw new HostnameSSLPeerUnverifiedException(error);
                    }
                } // else -- hostname is null
            }
                
            private static boolean hostnameMatchesPattern(String hostname, String pattern) 
            {
                if ((pattern != null) && hostname.equalsIgnoreCase(pattern)) {
                    if (LogHelper.TraceEnabled(2, 2097152L)) LogHelper.v(2097152L, "Target hostname pattern valid: " + pattern);
                        return true;
                } else if ((pattern != null) && (pattern.startsWith("*")) && (pattern.length() > 1)) {
                    // hostname include a wildcard character
                    String matchPart = pattern.substring(1); // remove the *
                    int matchLen = matchPart.length();
                    int hostnameLen = hostname.length();
                    int matchOffset = 0;
                    int hostMatchOffset = hostnameLen - matchLen;
                    boolean regionValid = hostname.regionMatches(/* ignoreCase= */ true,
                            /* hostMatchOffset= */ hostMatchOffset,
                            /* matchPart= */ matchPart,
                            /* matchOffset= */ matchOffset,
                            /* match_len= */ matchLen);
                    if (regionValid) {
                        if (LogHelper.TraceEnabled(2, 2097152L)) LogHelper.v(2097152L, "Target hostname pattern valid: " + pattern);
                            return true;
                    }
                    // fall out without match
                }
                return false;
            }
            
            static String getCN(String dn) 
            {
                int i = dn.indexOf("CN=");
                if (i == -1) return null;
                // get the remaining DN without CN=
                dn = dn.substring(i + 3);
                // get the value of CN
                int j = dn.indexOf(',');
                if (j != -1) dn = dn.substring(0, j);
                return dn;
            }
        }	// end class SocketHelperUtils

        interface IFactory<TSocketFactory>
        {
            TSocketFactory getSSLSocketFactory() throws IOException;
            Socket createSocket() throws IOException;
            Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                    throws IOException;
        }
    }	// end class Factory
}	// end interface IHttpClientSocketFactory
