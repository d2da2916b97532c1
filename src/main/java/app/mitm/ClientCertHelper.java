/*
 * Supplies the client certificate alias, chain and private key for a given server name, for use by
 * the wrapping key manager. Each lookup first checks, through isUrlInFqdnList, whether the server
 * matches the cached AG FQDN list. A match selects the AG certificate entry from AppCertManager,
 * and no match selects the app certificate entry. ensureCertPresent runs before each read, so a
 * missing entry gets one refresh attempt, and the lookup returns null if there is still no entry.
 * The FQDN list sits in a static field shared by all callers and is loaded lazily from
 * MamGatewayProvider.
 */
package app.mitm;

import android.content.Context;
import android.text.TextUtils;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

import app.mam.MamGatewayProvider;
import app.cert.AppCertManager;
import app.cert.CertEntry;
import app.cert.Logger2;

public abstract class ClientCertHelper {
    private static Logger2 logger = Logger2.getInstance();

    /**
     * Raw list of FQDN strings shared across calls. It is reloaded whenever it is null or empty,
     * so a gateway that returns an empty list is asked again on the next lookup.
     */
    private static List fqdnList;

    /**
     * Returns the alias of the selected entry, or null when ensureCertPresent finds no entry. A
     * null or empty serverName never matches the list, so it falls through to the app certificate.
     */
    static String getClientAlias(Context context, String serverName) {
        String alias = null;
        boolean appCert = isUrlInFqdnList(serverName, context);

        if (ensureCertPresent(context, appCert)) {
            AppCertManager certMgr = AppCertManager.getInstance(context);
            CertEntry certEntry;
            if (appCert)
                certEntry = certMgr.getAgCert();
            else
                certEntry = certMgr.getAppCert();
            if (certEntry != null)
                alias = certEntry.getAlias();
        }
        return alias;
    }

    /**
     * Being static synchronized, concurrent handshakes serialize on the class and do not refresh
     * the same certificate at once. Returns true when the cached entry exists or the single
     * refresh produces one. The entry itself is not returned, so callers read it again from
     * AppCertManager.
     */
    public static synchronized boolean ensureCertPresent(Context context,
                                                         boolean appCertRequested) {
        boolean certInstalled = true;
        logger.debug("MVPN-MITM-ClientCert",
                (appCertRequested ? "AG " : "App ") + "Cert. ");
        CertEntry certEntry;
        if (appCertRequested)
            certEntry = AppCertManager.getInstance(context).getAgCert();
        else
            certEntry = AppCertManager.getInstance(context).getAppCert();
        // Only a missing cached entry triggers a refresh; an existing entry is kept as it is.
        if (certEntry == null) {
            if (appCertRequested)
                certEntry = AppCertManager.getInstance(context).refreshAgCert(false);
            else
                certEntry = AppCertManager.getInstance(context).refreshAppCert(false);
            if (certEntry == null) {
                certInstalled = false;
                logger.debug("MVPN-MITM-ClientCert", "Fetching client cert failed");
            }

        }
        if (certEntry != null)
            logger.debug("MVPN-MITM-ClientCert", "Cert present " + certEntry.describe());
        return certInstalled;
    }

    private static boolean isUrlInFqdnList(String url, Context context) {
        logger.debug("MVPN-MITM-ClientCert", "Url:" + url);
        // A null or empty url returns false without loading the list.
        if (!TextUtils.isEmpty(url)) {
            if (fqdnList == null || fqdnList.size() == 0) {
                fqdnList = MamGatewayProvider.getInstance(context).getAgfqdnList(context);
            }
            if (fqdnList != null) {
                logger.debug("MVPN-MITM-ClientCert", "AG fqdn list:"
                        + fqdnList.toString());
                // Check if request is an AG request or regular
                for (Object fqdnToCheck : fqdnList) {
                    // Entries are cast to String, so a non-String entry throws ClassCastException
                    // to the caller.
                    String f = (String) fqdnToCheck;
                    // Matches when an entry contains url as a substring; for example, url "abc"
                    // matches the entry "abc:443".
                    if (f.contains(url))
                        return true;
                }
            } else
                logger.debug("MVPN-MITM-ClientCert", "Got empty fqdn list");
        }
        return false;
    }

    /**
     * Returns a one-element array whose single MitmKeyManager delegates to all the given managers,
     * so the SSL context sees only the wrapper.
     */
    public static KeyManager[] wrapKeyManagers(final Context context, KeyManager[] keyManagers) {
        // Wrap the given key managers so the right client certificate can be
        // chosen when it is asked for during the handshake

        KeyManager[] wrappedKeyManagers = new X509KeyManager[1];
        wrappedKeyManagers[0] = new MitmKeyManager(keyManagers, context);
        return (wrappedKeyManagers);
    }


    /**
     * Uses the same selection as getClientAlias, wrapped in a one-element array to fit
     * X509KeyManager.getClientAliases.
     */
    public static String[] getClientAliases(Context context, String serverName) {
        String[] alias = null;
        boolean appCert = isUrlInFqdnList(serverName, context);

        if (ensureCertPresent(context, appCert)) {
            AppCertManager certMgr = AppCertManager.getInstance(context);
            CertEntry certEntry;
            if (appCert)
                certEntry = certMgr.getAgCert();
            else
                certEntry = certMgr.getAppCert();
            if (certEntry != null)
                alias = new String[]{certEntry.getAlias()};
        }
        return alias;
    }

    public static X509Certificate[] getCertificateChain(Context context, String alias) {
        X509Certificate[] certChain = null;
        // The alias parameter serves as the server name for the FQDN check; MitmKeyManager passes
        // its serverName here, not a key alias.
        boolean appCert = isUrlInFqdnList(alias, context);

        if (ensureCertPresent(context, appCert)) {
            AppCertManager certMgr = AppCertManager.getInstance(context);
            CertEntry certEntry;
            if (appCert)
                certEntry = certMgr.getAgCert();
            else
                certEntry = certMgr.getAppCert();
            if (certEntry != null)
                certChain = certEntry.getCertificateChain();
        }
        return certChain;
    }

    /**
     * Returns the selected entry's private key typed as Key; MitmKeyManager casts it to
     * PrivateKey.
     */
    public static Key getPrivateKey(Context context, String alias) {
        Key key = null;
        boolean appCert = isUrlInFqdnList(alias, context);

        if (ensureCertPresent(context, appCert)) {
            AppCertManager certMgr = AppCertManager.getInstance(context);
            CertEntry certEntry;
            if (appCert)
                certEntry = certMgr.getAgCert();
            else
                certEntry = certMgr.getAppCert();
            if (certEntry != null)
                key = certEntry.getPrivateKey();
        }
        return key;
    }

}
