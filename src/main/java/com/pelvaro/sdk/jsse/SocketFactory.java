/*
 * Builds client TLS sockets on top of already-connected plain sockets and reports details of the
 * sessions it creates. createSslSocket first builds a trust KeyStore from either the Android CA
 * store or a JSSE truststore file. It may add certificates read by reflection from a browser root
 * store, and it adds any certificates the caller passes. It then wraps the platform X509 trust
 * manager in a custom trust manager, sets the protocols and cipher suites from the
 * ConnectionModel, runs the handshake, and stores an SslSessionInfo in the SSLSession for
 * getSslParameters to read back. Every failure becomes the package's SSL exception with an error
 * code, and getFramingOverhead estimates per-record byte expansion from the negotiated suite name.
 */
package com.pelvaro.sdk.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
* The client-side Citrix SDK Socket Factory.
*/

public class SocketFactory {

    private static final boolean ENABLED = true;
    /**
     * Protocol name passed to SSLContext.getInstance; the versions actually offered are set later
     * from the connection model through setEnabledProtocols.
     */
    private static final String TLS_PROTOCOL = "TLSv1";

    /**
     * Standard JSSE system properties, read only when the Android CA store is unavailable, to
     * locate, type and unlock the truststore file.
     */
    private static final String TRUST_STORE_PROPERTY = "javax.net.ssl.trustStore";
    private static final String TRUST_STORE_TYPE_PROPERTY = "javax.net.ssl.trustStoreType";
    private static final String TRUST_STORE_PASSWORD_PROPERTY = "javax.net.ssl.trustStorePassword";

    static Class stringClass;
    static Class certificateClass;
    /**
     * Default truststore paths under java.home, resolved once at class load; jssecacerts is tried
     * before cacerts.
     */
    private static final String jsseCacertsPath = System.getProperty ("java.home")
        + File.separator + "lib" + File.separator + "security" + File.separator + "jssecacerts";
    private static final String cacertsPath = System.getProperty ("java.home")
        + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";



    /**
     * Holds only static methods, so it is never instantiated.
     */
    private SocketFactory() {
    }

    /**
     * Rethrows a missing class as NoClassDefFoundError; used to fill the lazily cached stringClass
     * and certificateClass fields on first use.
     */
    static Class forName(String className)
    {
        Class clazz = null;
        try
        {
            clazz = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return clazz;
    }

    /**
     * add certificates to a specified keystore
     */
    private static void installCertificates(X509Certificate [] certs, KeyStore ks) throws Exception
    {
        // Null or empty input does nothing, which covers the empty array getBrowserCertificates
        // returns when it fails.
        if ((certs != null) && (certs.length > 0))
        {
            Class secProtectionParamClass = Class.forName("java.security.KeyStore$ProtectionParameter");
            Class secTrustedCertEntryClass = Class.forName("java.security.KeyStore$TrustedCertificateEntry");
            Class secEntryClass = Class.forName("java.security.KeyStore$Entry");

            //locate the methods
            Class ksClass = ks.getClass();
            // setEntry(String, Entry, ProtectionParameter) is looked up and invoked reflectively,
            // with String.class cached in stringClass after the first call.
            Method setEntry = ksClass.getMethod("setEntry",(stringClass==null?(stringClass=forName("java.lang.String")):stringClass),
				                                            secEntryClass,
				                                            secProtectionParamClass
				                                );

            // new java.security.KeyStore$TrustedCertificateEntry(java.security.cert.Certificate)
            Constructor keyTrustedCertEntryConstructor = secTrustedCertEntryClass.getConstructor(new Class[]{(certificateClass==null?(certificateClass=forName("java.security.cert.Certificate")):certificateClass)});

            // The alias is the issuer DN followed by '[' and the index, so issuer CN=Root at index
            // 2 gives CN=Root[2. KeyStore.setEntry replaces any existing entry with the same
            // alias, and a null protection parameter is used for these trusted certificate
            // entries.
            for (int i = 0; i < certs.length; i++)
            {
                //add each certificate as a trusted entry of the keystore
                setEntry.invoke (ks,  certs[i].getIssuerDN().getName() + "[" + i, keyTrustedCertEntryConstructor.newInstance(certs[i]), null);
            }
        }
    }

    //Returns if the certificate store should be used
    private static boolean useBrowserKeyStore()
    {
        // Returns true only when three things hold: the deployment.security.browser.keystore.use
        // property parses as true, the deployment service classes load, and os.name starts with
        // Windows while isIExplorer reports true. Boolean's String constructor accepts only
        // "true", ignoring case, and turns null into false. Any reflective failure, such as the
        // classes being absent, falls through to false.
        try
        {
            String useKeyStore = System.getProperty("deployment.security.browser.keystore.use");
            if (new Boolean(useKeyStore).booleanValue() == false)
                return false;

            // The deployment services are reached only through reflection, so this class still
            // loads where they are absent; a ClassNotFoundException here is caught below.
            Class serviceManagerClass   = Class.forName("com.sun.deploy.services.ServiceManager");
            Class serviceClass          = Class.forName("com.sun.deploy.services.Service");

            Method getService           = serviceManagerClass.getMethod("getService");

            //Get the Service instance
            Object service = getService.invoke(null);
            Method isIExplorer = serviceClass.getMethod("isIExplorer");

            //IE instance exists and is running
            Boolean isExplorer = (Boolean)isIExplorer.invoke(service);
            if (System.getProperty("os.name", "").startsWith("Windows") &&
                (isExplorer != null && isExplorer.booleanValue()))
            {
                    return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }

    //Returns the browser root store
    private static X509Certificate[] getBrowserCertificates()
    {
        // Loads the browser SSL root store through the deployment CertStore API and keeps only the
        // entries that are X509Certificate. It returns an empty array, never null, when the
        // service or store is missing or any step throws.
        try
        {
            Object ccs = null;

            Class serviceManagerClass   = Class.forName("com.sun.deploy.services.ServiceManager");
            Class serviceClass          = Class.forName("com.sun.deploy.services.Service");
            Class certStoreClass        = Class.forName("com.sun.deploy.security.CertStore");

            Method getService           = serviceManagerClass.getMethod("getService");
            Method getCertStore         = serviceClass.getMethod("getBrowserSSLRootCertStore");
            Method loadCertStore        = certStoreClass.getMethod("load");
            // iterator is resolved with the primitive int type so that the boxed Integer passed
            // below matches its parameter.
            Method iterator             = certStoreClass.getMethod("iterator",new Class[]{Integer.TYPE});

            //Get the Service instance
            Object sm = getService.invoke(null);

            //Get the cert store
            if (sm != null)
            {
                ccs = getCertStore.invoke(sm);
            }

            if (ccs != null)
            {
                // The store must be loaded before it is iterated.
                loadCertStore.invoke(ccs);
                //Get the Iterator
                Iterator certStoreIt = (Iterator)iterator.invoke(ccs, new Object[]{new Integer(1)});

                ArrayList certArray = new ArrayList();
                while (certStoreIt.hasNext())
                {
                    Object entry = certStoreIt.next();
                    if (entry instanceof X509Certificate)
                    {
                        certArray.add((X509Certificate)entry);
                    }
                }
                // The sized toArray call yields a real X509Certificate[] rather than Object[],
                // which the cast requires.
                return (X509Certificate[])certArray.toArray(new X509Certificate[certArray.size()]);
            }
        }
        catch (Exception e)
        {
        }
        return new X509Certificate[0];
    }

    /**
    * Wraps the given socket in a client SSL socket using the protocols
    * and cipher suites of the connection model.
    * @param socket the IP socket connection to use.
    * @return the client connection model SSL-wrapped socket.
    */
    public static Socket createSslSocket(Socket socket, ConnectionModel ccm) throws CitrixSSLException
    {
        // Delegates with no extra certificates, so only the base store and any browser roots are
        // trusted.
        return createSslSocket(socket,ccm,null);
    }

    /**
    * Wraps the given socket in a client SSL socket using the protocols
    * and cipher suites of the connection model, additionally trusting
    * the given certificates.
    * @param socket the IP socket connection to use.
    * @return the client connection model SSL-wrapped socket.
    */

    static Socket createSslSocket(Socket socket, ConnectionModel ccm, X509Certificate [] additionalCerts)
    throws CitrixSSLException
    {
        // ctm and sslContext are set in the setup block and used again after the handshake, to
        // build the session info and to read any recorded handshake error.
        CitrixTrustManager ctm = null;
        SSLContext sslContext    = null;
        SSLSocket sslSocket      = null;
        // Loop index shared by the trust manager search and the post-handshake checks.
        int i = 0;

        try // We need this to close the underlying socket on abnormal exit
        {
            // Create the default TrustManagers Store
            TrustManagerFactory defTmf = null;
            TrustManager[] defTm       = null;
            KeyStore ks                = null;

            // Check to see if Android
            try{
                // AllowedCAStore lookups succeed only on Android; elsewhere getInstance throws
                // KeyStoreException and the JSSE truststore file is used instead. Loading with a
                // null stream and password initialises that store.
                ks = KeyStore.getInstance("AndroidCAStore");
                ks.load(null,null);
            }
            catch (KeyStoreException kse)
            {
                // The store type defaults to the platform default, and the file is the
                // javax.net.ssl.trustStore property if set, otherwise jssecacerts. If the chosen
                // file does not exist, cacerts is tried; if cacerts is also absent, setup fails
                // with INITIALISATION_ERROR.
                ks = KeyStore.getInstance(System.getProperty(TRUST_STORE_TYPE_PROPERTY,
                                                             KeyStore.getDefaultType()));
                File csFile = new File(System.getProperty(TRUST_STORE_PROPERTY,jsseCacertsPath));
                if (!csFile.exists())
	            {
	            	csFile = new File(cacertsPath);
	            }
	        	if (!csFile.exists()) {
	        		throw new CitrixSSLException("INITIALISATION_ERROR", null, new Object[0]);
	        	}

	        	FileInputStream fis = new FileInputStream(csFile);

	        	// A null password still loads the store; KeyStore.load then skips its integrity
	        	// check.
	        	String truststorePassword = System.getProperty(TRUST_STORE_PASSWORD_PROPERTY,null);
	            ks.load(fis,
	            	truststorePassword != null?truststorePassword.toCharArray():null);
	            fis.close();

            }

            // Browser roots are optional: a failure while adding them is swallowed and the
            // connection goes on with the base store.
            if (useBrowserKeyStore())
            {
                // Get the certificates from the key store
                X509Certificate[] browserCerts = getBrowserCertificates();

                try
                {
                    // Add the certificates to the local key store
                    installCertificates(browserCerts,ks);
                }
                catch (Exception e)
                {
                }
            }

            // Unlike browser roots, a failure adding caller-supplied certificates aborts setup
            // through the outer catch.
            if (additionalCerts != null)
            {
                installCertificates(additionalCerts,ks);
            }

            // The factory is initialised only after all additions, so the added certificates count
            // as trusted.
            defTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            defTmf.init(ks);
            defTm = defTmf.getTrustManagers();

            // Find a X509 Trust Manager
            X509TrustManager jsseTrustManager = null;
            // Takes the first X509TrustManager the factory returns.
            for (i = 0; i < defTm.length; i++)
            {
                if (defTm[i] instanceof X509TrustManager)
                {
                    jsseTrustManager = (X509TrustManager)defTm[i];
                    break;
                }
            }
            // Throwing IOException routes through the outer catch, which closes the socket again
            // and reports INITIALISATION_ERROR with this message.
            if (jsseTrustManager == null)
            {
                try {
                    socket.close();
                } catch (IOException ioe) { }

                throw new IOException("Could not find a valid X509 TrustManager");
            }

            // Authentication will be performed as a part of the handshake
            ctm = new CitrixTrustManager(jsseTrustManager,ccm,ks);

            // Certificate checks during the handshake run through ctm, which wraps the platform
            // X509 manager and also receives the connection model and the store.
            sslContext = SSLContext.getInstance(TLS_PROTOCOL);
            // Null key managers and SecureRandom leave both to provider defaults. The socket below
            // is layered over the connected one, using the local host name and port 0, with
            // autoClose true so that closing the SSL socket also closes the plain one.
            sslContext.init(null,new TrustManager[]{ctm},null);


            // Create client connection model SSL-wrapped socket
            sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(
                        socket,
                        InetAddress.getLocalHost().getHostName(),
                        0,
                        true
                        );
        }
        catch (Exception e)
        {
            // Every setup failure closes the plain socket and is reported as INITIALISATION_ERROR
            // with the original message as its argument, including the missing truststore and
            // missing trust manager cases.
            try {
                socket.close();
            } catch (IOException ioe) { }

            throw new CitrixSSLException(
              "INITIALISATION_ERROR",
              e,
              new Object[] { e.getMessage() }
            );
        }

        try
        {
            // Protocols are enabled exactly as configured, while the cipher suites first pass
            // through ConnectionModel.intersect together with the suites the socket supports.
            String enabledProtocols[] = ccm.getEnabledProtocols();

            String cipherSuites[] = ccm.getCipherSuites();

            sslSocket.setEnabledProtocols(enabledProtocols);
            sslSocket.setEnabledCipherSuites(ConnectionModel.intersect(cipherSuites,
              sslSocket.getSupportedCipherSuites()));

            // The handshake runs here, so certificate problems surface as the exceptions handled
            // below, and ctm may have recorded an error code for them.
            sslSocket.startHandshake();

            SSLSession session = sslSocket.getSession();
            // The session details are attached to the SSLSession under SESSION_KEY so that
            // getSslParameters can return them for this socket later.
            SslSessionInfo info = ctm.createSessionInfo();
            info.populate(sslContext.getProvider().getName(),session);
            session.putValue(SslSessionInfo.SESSION_KEY,info);

            // The negotiated protocol must be one of the enabled
            // protocols and the negotiated cipher suite one of the
            // configured cipher suites.
            // An SSL protocol with an AES cipher suite is rejected.

            boolean matchFound = false;
            // This is a prefix match: an enabled entry matches when it starts with the negotiated
            // version. For example, a negotiated TLSv1 matches an enabled TLSv1 and also an
            // enabled TLSv1.2.
            for (i = 0; i < enabledProtocols.length; i++)
            {
                if (enabledProtocols[i].startsWith(info.getProtocolVersion()))
                {
                    matchFound = true;
                }
            }

            // Each rejection closes the SSL socket, which also closes the plain one, before
            // throwing GENERAL_ERROR.
            if (! matchFound)
            {
                try {
                    sslSocket.close();
                } catch (IOException ioe) { }

                throw new CitrixSSLException(
                  "GENERAL_ERROR",
                  null,
                  new Object[0]); // unexpected protocol version
            }

            matchFound = false;
            // Suites are compared exactly against the configured list, not the intersected list
            // that was enabled.
            for (i = 0; i < cipherSuites.length; i++)
            {
                if (cipherSuites[i].equals(info.getCiphersuite()))
                {
                    matchFound = true;
                }
            }

            if (! matchFound)
            {
                try {
                    sslSocket.close();
                } catch (IOException ioe) { }

                throw new CitrixSSLException(
                  "GENERAL_ERROR",
                  null,
                  new Object[0]); // unexpected cipher suite
            }

            // Checks the version prefix and the suite name text: SSLv3 with
            // TLS_RSA_WITH_AES_128_CBC_SHA is refused, while TLSv1 with the same suite passes.
            if (info.getProtocolVersion().startsWith("SSL") &&
                info.getCiphersuite().indexOf("AES") != -1)
            {
                try {
                    sslSocket.close();
                } catch (IOException ioe) { }

                throw new CitrixSSLException(
                  "GENERAL_ERROR",
                  null,
                  new Object[0]); // SSL protocol + AES cipher suite not allowed
            }

            return sslSocket;
        }
        catch (SSLHandshakeException ssl)
        {
            // Handler order matters, because the three SSLException subclasses must be caught
            // before the general IOException. For a failed handshake, an error recorded by ctm
            // takes precedence over the generic UNKNOWN_CERTIFICATE_ERROR.
            HandshakeErrorInfo error = ctm.getHandshakeError();

            if (error != null)
            {
                throw new CitrixSSLException(
                  error.getErrorCode(),
                  ssl,
                  error.getErrorArgs());
            }

            throw new CitrixSSLException(
              "UNKNOWN_CERTIFICATE_ERROR",
              ssl,
              new Object[] { ssl.getMessage() }
            );
        }
        catch (SSLKeyException sslke)
        {
            // Key problems map to INSUFFICIENT_CRYPTOGRAPHY with no arguments.
            throw new CitrixSSLException(
              "INSUFFICIENT_CRYPTOGRAPHY",
              sslke,
              new Object[0]);   // Ignore the message from the exception
        }
        catch (SSLProtocolException sslpe)
        {
            String msg = sslpe.getMessage();
            // A short key is recognised only by matching the provider's message text and is
            // reported with the arguments "" and <512. Any other protocol error is reported as
            // UNKNOWN_CERTIFICATE_ERROR with its message.
            if (msg.indexOf("RSA keys must be at least 512 bits long") != -1)
            {
                // The exchanged key is too short
                throw new CitrixSSLException(
                    "KEYLENGTH_TOO_SHORT",
                    sslpe,
                    new Object[] {
                        new String("\"\""),
                        new String("<512")
                    });
            }
            else {
                throw new CitrixSSLException(
                    "UNKNOWN_CERTIFICATE_ERROR",
                    sslpe,
                    new Object[] { sslpe.getMessage() }
                );
            }
        }
        catch (IOException ioe)
        {
            // Other I/O failures during or after the handshake use the same precedence as a
            // handshake failure: ctm's recorded error first, otherwise UNKNOWN_CERTIFICATE_ERROR.
            HandshakeErrorInfo error = ctm.getHandshakeError();

            if (error != null)
			{
                throw new CitrixSSLException(
                  error.getErrorCode(),
                  ioe,
                  error.getErrorArgs());
			}

            throw new CitrixSSLException(
              "UNKNOWN_CERTIFICATE_ERROR",
              ioe,
              new Object[] { ioe.getMessage() }
            );
        }
    }

    /**
    * Tells how much an SSL/TLS wrapper expands a given number of bytes.
    * @return the number of added bytes.
    */
    public static int getFramingOverhead(Socket socket)
    {
        // Plain sockets add nothing and get 0.
        int overhead = 0;

        if (socket instanceof SSLSocket)
        {
            SSLSocket s = (SSLSocket)socket;

            // On an SSLSocket, getSession starts the handshake if it has not completed yet.
            String ciphersuite = s.getSession().getCipherSuite();

            // Only the suite name is inspected. 3DES adds 8 bytes of padding and keeps a 16-byte
            // MAC even when SHA also appears; other SHA suites use a 20-byte MAC, and the rest use
            // 16. So SSL_RSA_WITH_3DES_EDE_CBC_SHA gives 8 + 5 + 16 = 29, and
            // TLS_RSA_WITH_AES_128_CBC_SHA gives 0 + 5 + 20 = 25.
            int padding = 0;
            int mac = 16;
            if (ciphersuite.indexOf("3DES") >= 0)
            {
                padding = 8;
            }
            else if (ciphersuite.indexOf("SHA") >= 0)
            {
                mac = 20;
            }

            // 5 bytes due to the record header
            overhead = padding + 5 + mac;
        }

        return overhead;
    }

    /**
    * Utility method that returns the parameters used to create an SSL session.
    */
    public static SslSessionInfo getSslParameters(Socket s)
    {
        // The cast fails for non-SSL sockets. The result is null when nothing was stored under
        // SESSION_KEY, as for sockets not made by createSslSocket.
        SSLSocket socket = (SSLSocket)s;

        SSLSession ssn   = socket.getSession();
        return (SslSessionInfo)ssn.getValue(SslSessionInfo.SESSION_KEY);
    }
}
