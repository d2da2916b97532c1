/*
 * X509KeyManager installed by ClientCertHelper.wrapKeyManagers. It lets the app's own key managers
 * answer first, then substitutes the managed client certificate when ClientCertHelper has one. The
 * server name decides which certificate is used: chooseClientAlias resolves it from the socket
 * once and stores it in serverName, and getCertificateChain, getPrivateKey and getClientAliases
 * read that stored value. Their alias comparison therefore depends on chooseClientAlias or
 * setServerName having run first; while serverName is still null, they look up the app
 * certificate. The server-side methods only delegate to the wrapped managers.
 */
package app.mitm;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.net.Socket;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509KeyManager;

import app.cert.Logger2;

public class MitmKeyManager implements X509KeyManager {
    private static Logger2 logger = Logger2.getInstance();
    /**
     * Holds a copy of the given managers typed as X509KeyManager. It stays null when the
     * constructor got null, and every method checks for that before delegating.
     */
    private X509KeyManager[] appKeyManagers;
    private Context context;
    /**
     * Cached per instance: once set by setServerName or chooseClientAlias it is not resolved
     * again, so reusing one instance for another host keeps the first name.
     */
    private String serverName;

    public MitmKeyManager(KeyManager[] keyManagers, Context context) {
        if (keyManagers != null)
            appKeyManagers = Arrays.copyOf(keyManagers, keyManagers.length, X509KeyManager[].class);
        this.context = context;
    }


    /**
     * Finds the host the TLS socket was opened for, since X509KeyManager receives only a Socket.
     * For the two known wrapper classes it reads the private peerHostname field of the matching
     * OpenSSLSocketImpl class. Other socket classes, or a failed reflective read, fall back to the
     * remote InetAddress host name, which may need a reverse lookup. Returns null when neither way
     * yields a name.
     */
    private String resolveServerName(Socket mSock) {
        String name = null;
        if (mSock != null) {
            final String socketClass = mSock.getClass().getName();
            if (("org.apache.harmony.xnet.provider.jsse.OpenSSLSocketImplWrapper"
                    .equals(socketClass))
                    || ("com.android.org.conscrypt.OpenSSLSocketImplWrapper"
                    .equals(socketClass))) {
                try {
                    final String className = ("com.android.org.conscrypt.OpenSSLSocketImplWrapper"
                            .equals(socketClass)) ? "com.android.org.conscrypt.OpenSSLSocketImpl"
                            : "org.apache.harmony.xnet.provider.jsse.OpenSSLSocketImpl";
                    Class<?> ownerClass = null;
                    // The field is looked up on the implementation class named for the wrapper's
                    // package and read from the socket; any reflection failure is caught and
                    // logged, leaving name null.
                    ownerClass = Class.forName(className);
                    if (mSock instanceof SSLSocket) {
                        final Field peerHostNameField = ownerClass
                                .getDeclaredField("peerHostname");
                        peerHostNameField.setAccessible(true);
                        name = (String) peerHostNameField.get(mSock);
                    }

                } catch (Exception e) {
                    logger.error("MVPN-MITM-X509KeyMgr", "Exception caught!", e);
                }
            }
            // An empty string from the field counts as no name, so the address fallback also runs
            // for it.
            if (TextUtils.isEmpty(name)) {
                if (mSock.getInetAddress() != null) {
                    name = mSock.getInetAddress().getHostName();
                    logger.debug("MVPN-MITM-X509KeyMgr",
                            "Falling back to getInetAddress");
                }
            }
        } else {
            logger.debug("MVPN-MITM-X509KeyMgr", "Socket is null");
        }
        logger.debug("MVPN-MITM-X509KeyMgr", "getServer returned:" + name);
        if (TextUtils.isEmpty(name)) {
            logger.debug("MVPN-MITM-X509KeyMgr",
                    "Could not determine server asking cert defaulting to app cert");
        }
        return name;
    }

    private boolean isIssuerPresent(
            X509Certificate[] certChain, Principal[] principals) {
        // Returns true whenever ClientCertHelper produced a chain.
        boolean issuerPresent = certChain != null;
        logger.debug("MVPN-MITM-X509KeyMgr", "Issuer : " + issuerPresent + " " + serverName);
        return issuerPresent;
    }

    /**
     * Lets the caller fix the server name before the handshake, so chooseClientAlias skips socket
     * resolution.
     */
    public void setServerName(String name) {
        serverName = name;
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
                                    Socket socket) {
        String result = null;
        if (appKeyManagers != null) {
            for (X509KeyManager mgr : appKeyManagers) {
                result = mgr
                        .chooseClientAlias(keyTypes, issuers, socket);
                if (!TextUtils.isEmpty(result))
                    break;
            }
        }
        // The delegated alias is kept only when ClientCertHelper has no chain for this server;
        // otherwise the managed alias replaces it. Helper exceptions are logged and the delegated
        // result is returned.
        try {
            if (serverName == null) {
                serverName = resolveServerName(socket);
            }
            final X509Certificate[] certChain = ClientCertHelper.getCertificateChain(context, serverName);
            if (isIssuerPresent(certChain, issuers)) {
                result = ClientCertHelper.getClientAlias(context, serverName);
            }

        } catch (Exception e) {
            logger.error("MVPN-MITM-X509KeyMgr", "Exception caught!", e);
        }
        logger.debug("MVPN-MITM-X509KeyMgr", "Alias : " + result + serverName);
        return result;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers,
                                    Socket socket) {
        logger.debug("MVPN-MITM-X509KeyMgr", "Entering chooseServerAlias");

        String result = null;

        if (appKeyManagers != null) {
            for (X509KeyManager mgr : appKeyManagers) {
                result = mgr
                        .chooseServerAlias(keyType, issuers, socket);
                if (!TextUtils.isEmpty(result)) {
                    logger.debug("MVPN-MITM-X509KeyMgr",
                            "chooseServerAlias: found a server alias");
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        logger.debug("MVPN-MITM-X509KeyMgr", "Entering getCertificateChain");
        X509Certificate[] chain = null;
        if (appKeyManagers != null)
            for (X509KeyManager mgr : appKeyManagers) {
                chain = mgr
                        .getCertificateChain(alias);
                if (chain != null && chain.length > 0) {
                    logger.debug("MVPN-MITM-X509KeyMgr",
                            "Found a certificate chain");
                    break;
                }
            }
        // When the requested alias equals the managed alias for serverName, the managed chain
        // overrides whatever the delegates returned; otherwise the delegates' chain stands.
        // Example: the delegates return null for alias "x" and the helper alias is "x", so the
        // helper chain is returned.
        try {
            final String alias2Check = ClientCertHelper.getClientAlias(context, serverName);
            if (!TextUtils.isEmpty(alias2Check) && alias2Check.equals(alias))
                chain = ClientCertHelper.getCertificateChain(context, serverName);
            else
                logger.debug("MVPN-MITM-X509KeyMgr", "Alias mismatch:"
                        + alias2Check + "and" + alias);
        } catch (Exception e) {
            logger.error("MVPN-MITM-X509KeyMgr", "Exception caught!", e);
        }
        return chain;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        String[] aliases = null;
        if (appKeyManagers != null) {
            for (X509KeyManager mgr : appKeyManagers) {
                aliases = mgr
                        .getClientAliases(keyType, issuers);
                if (aliases != null && aliases.length > 0) {
                    logger.debug("MVPN-MITM-X509KeyMgr",
                            "getClientAliases: non-empty alias");
                    break;
                }
            }
        } else {
            logger.debug("MVPN-MITM-X509KeyMgr", "mAppKeyManager is null");
        }
        // As in chooseClientAlias, a managed chain for serverName replaces the delegated aliases
        // with the single managed alias.
        try {
            final X509Certificate[] certChain = ClientCertHelper.getCertificateChain(context, serverName);
            if (isIssuerPresent(certChain, issuers)) {
                aliases = ClientCertHelper.getClientAliases(context, serverName);
            }
        } catch (Exception e) {
            // keystore failures are logged apart from other errors
            if (e instanceof KeyStoreException)
                logger.error("MVPN-MITM-X509KeyMgr", "Keystore exception", e);
            else
                logger.error("MVPN-MITM-X509KeyMgr", "Exception caught!", e);
        }
        // A null array is logged as an empty list, so TextUtils.join never receives null.
        logger.debug("MVPN-MITM-X509KeyMgr", "Client aliases : "
                + TextUtils.join(", ", aliases != null ? aliases
                : new String[]{}) + serverName);

        return aliases;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        PrivateKey key = null;
        if (appKeyManagers != null)
            for (X509KeyManager mgr : appKeyManagers) {
                key = mgr
                        .getPrivateKey(alias);
                if (key != null) {
                    logger.debug("MVPN-MITM-X509KeyMgr",
                            "Got private key");
                    break;
                }
            }
        // Same alias check as getCertificateChain. A helper key that is not a PrivateKey fails the
        // cast before assignment; the exception is caught and logged, and the delegated key
        // remains.
        try {
            final String alias2Check = ClientCertHelper.getClientAlias(context, serverName);
            if (!TextUtils.isEmpty(alias2Check) && alias2Check.equals(alias))
                key = (PrivateKey) ClientCertHelper.getPrivateKey(context, serverName);
        } catch (Exception e) {
            logger.error("MVPN-MITM-X509KeyMgr", "Exception caught!", e);
        }
        return key;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        String[] result = null;

        if (appKeyManagers != null) {
            for (X509KeyManager mgr : appKeyManagers) {
                result = mgr
                        .getServerAliases(keyType, issuers);
                if (result != null && result.length > 0) {
                    logger.debug("MVPN-MITM-X509KeyMgr",
                            "ServerAlias found");
                    break;
                }
            }
        }
        return result;
    }
}
