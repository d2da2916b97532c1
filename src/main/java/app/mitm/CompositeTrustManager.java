/*
 * Trust manager that accepts a server chain as soon as any one manager in several groups accepts
 * it. The platform default managers are tried first, and the caller-supplied arrays after them.
 * Each manager's exception is swallowed and the next manager is tried. A CertificateException is
 * thrown only when no manager has accepted the chain.
 */
package app.mitm;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.mam.AppLogger;

public class CompositeTrustManager implements X509TrustManager {

    private TrustManager[] customTrustManagers;
    private TrustManager[] fallbackTrustManagers;
    /**
     * Package-private and set once in the constructor; these managers are checked before the
     * custom and fallback arrays.
     */
    TrustManager[] defaultTrustManagers;

    /**
     * Either array may be null; checkServerTrusted skips null arrays.
     */
    public CompositeTrustManager(TrustManager[] customTrustManagers, TrustManager[] fallbackTrustManagers)
            throws NoSuchAlgorithmException, KeyStoreException {
        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
                .getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store, so
        // defaultTrustManagers hold the system CAs.
        trustManagerFactory.init((KeyStore) null);
        defaultTrustManagers = trustManagerFactory.getTrustManagers();
        this.customTrustManagers = customTrustManagers;
        this.fallbackTrustManagers = fallbackTrustManagers;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        AppLogger.logger.debug1("CtxX509TrustManager checkClientTrusted");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        boolean trusted = false;
        for (TrustManager tm : defaultTrustManagers) {
            // The cast sits inside the try, so a non-X509 entry is skipped like a rejection
            // instead of ending the check.
            try {
                ((X509TrustManager) tm).checkServerTrusted(chain, authType);
                trusted = true;
                break;
            } catch (Exception e) {
                // not trusted here, try the next one
            }
        }
        if (!trusted && customTrustManagers != null) {
            for (TrustManager tm : customTrustManagers) {
                try {
                    ((X509TrustManager) tm).checkServerTrusted(chain, authType);
                    trusted = true;
                    break;
                } catch (Exception e) {
                    // not trusted here, try the next one
                }
            }
            if (!trusted && fallbackTrustManagers != null) {
                for (TrustManager tm : fallbackTrustManagers) {
                    try {
                        ((X509TrustManager) tm).checkServerTrusted(chain, authType);
                        trusted = true;
                        break;
                    } catch (Exception e) {
                        // not trusted here, try the next one
                    }
                }
            }
        }
        // The thrown exception carries no message or cause, so the caller cannot see the
        // individual rejections.
        if (!trusted)
            throw new CertificateException();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        AppLogger.logger.debug1("CtxX509TrustManager getAcceptedIssuers");
        return null;
    }
}
