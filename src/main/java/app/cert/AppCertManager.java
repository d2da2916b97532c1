/*
 * Keeps one process-wide pair of client certificates, a managed one in agCert and an app one in
 * appCert, and replaces them through the MAM gateway. Refresh and clear calls funnel into
 * revokeAgCert or revokeAppCert, which clear the field, call fetchCert and store what comes back.
 * fetchCert asks the gateway either to revoke an id or simply to get a cert, wraps the Bundle in a
 * CertEntry and retries on invalid or failing entries. The public methods and the fetch and revoke
 * helpers are synchronized on the single instance, so a fetch holds off other callers until it
 * finishes.
 */
package app.cert;

import app.mam.MamGateway;
import app.mam.MamGatewayProvider;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

public class AppCertManager {
    private Context context;
    private CertEntry agCert;
    private CertEntry appCert;
    private static AppCertManager instance;
    private static Logger2 logger = Logger2.getInstance();

    private AppCertManager(Context context) {
        this.context = context;
    }

    private static String getCertId(CertEntry certEntry) {
        return certEntry != null ? certEntry.getCertId() : null;
    }

    /**
     * Only the first caller's Context is kept; any Context passed on a later call is ignored.
     */
    public static synchronized AppCertManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppCertManager(context);
        }

        return instance;
    }

    /**
     * A non-empty id is revoked, falling back to a plain get if the revoke returns null; otherwise
     * the method only gets a cert. Trace: with counter 0 an invalid entry leads to a recursive
     * call with counter 1 and that entry's id; if that entry is also invalid, the call with
     * counter 2 returns null and replaces the result. An exception while building the entry
     * retries with the original id instead.
     */
    private synchronized CertEntry fetchCert(String currentRevokedCertId, boolean isManagedCert, int retryCounter) {
        CertEntry retVal = null;
        // gives up after two attempts
        if (retryCounter < 2) {
            MamGateway mamGateway = MamGatewayProvider.getInstance(this.context);
            Bundle result = null;
            if (!TextUtils.isEmpty(currentRevokedCertId)) {
                result = mamGateway.revokeCert(this.context, isManagedCert, currentRevokedCertId);
                if (result == null) {
                    logger.info("MVPN-MITM-ClientCert", String.format("Revoke failed on cert id = %s, will attempt to get current cert", currentRevokedCertId != null ? currentRevokedCertId : "null"));
                    result = mamGateway.getCert(this.context, isManagedCert);
                }
            } else {
                result = mamGateway.getCert(this.context, isManagedCert);
            }

            if (result != null) {
                try {
                    retVal = new CertEntry(result, this.context);
                    if (!retVal.isValid()) {
                        logger.error("MVPN-MITM-ClientCert", String.format("Certificate id = %s is not valid", this.currentAgCertId()));
                        retryCounter++;
                        retVal = this.fetchCert(retVal.getCertId(), isManagedCert, retryCounter);
                    }
                } catch (Exception ex) {
                    logger.errorWithThrowable("MVPN-MITM-ClientCert", "fetchCert exception caught! ", ex);
                    retryCounter++;
                    retVal = this.fetchCert(currentRevokedCertId, isManagedCert, retryCounter);
                }
            }
        }

        // Each non-null managed result is flagged here, at every recursion level, and the flag is
        // what lets describe and currentAgCertId show its real id.
        if (retVal != null && isManagedCert) {
            retVal.markRevoked();
        }

        return retVal;
    }

    /**
     * Used only in log text: gives the managed id when that entry is flagged, and otherwise
     * whatever currentAppCertId returns.
     */
    private String currentAgCertId() {
        return this.agCert != null && this.agCert.isRevoked() ? this.agCert.getCertId() : this.currentAppCertId();
    }

    /**
     * Returns the managed id only when both entries exist and their ids match ignoring case;
     * otherwise it returns the placeholder <blank>.
     */
    private String currentAppCertId() {
        boolean appCertAndAgCertAreSame = this.agCert != null && this.appCert != null && this.agCert.getCertId().equalsIgnoreCase(this.appCert.getCertId());
        return appCertAndAgCertAreSame && this.agCert != null ? this.agCert.getCertId() : "<blank>";
    }

    public synchronized CertEntry getAgCert() {
        return this.agCert;
    }

    /**
     * An empty argument fetches a fresh cert without revoking. A non-empty argument is acted on
     * only when it exactly equals the held id; any other id leaves the held entry in place and
     * returns it, so two callers revoking the same id cause a single replacement.
     */
    public synchronized CertEntry revokeAgCert(String currentAgCert) {
        CertEntry retval = null;
        if (TextUtils.isEmpty(currentAgCert)) {
            logger.debug("MVPN-MITM-ClientCert", "Fetching new AG cert");
            // The field is cleared before the fetch, so a failed fetch leaves no managed cert
            // held, not the old one.
            this.agCert = null;
            retval = this.fetchCert((String) null, true, 0);
            if (retval != null) {
                this.agCert = retval;
                logger.debug("MVPN-MITM-ClientCert", String.format("New cert id = %s", this.currentAgCertId()));
            }
        } else {
            logger.debug("MVPN-MITM-ClientCert", "Revoking AG cert");
            boolean revoke = this.agCert != null && currentAgCert.equals(this.agCert.getCertId());
            if (revoke) {
                logger.debug("MVPN-MITM-ClientCert", "Fetching new AG cert");
                this.agCert = null;
                retval = this.fetchCert(currentAgCert, true, 0);
                if (retval != null) {
                    this.agCert = retval;
                    logger.debug("MVPN-MITM-ClientCert", String.format("New cert id = %s", this.currentAgCertId()));
                }
            } else {
                logger.debug("MVPN-MITM-ClientCert", "Revoking of AG cert cancelled. Was trying to revoke an already revoked certificate");
                retval = this.agCert;
            }
        }

        return retval;
    }

    /**
     * Without forceDownload, an existing cert is revoked and replaced; with forceDownload, or when
     * no cert is held, a new one is fetched with no revoke.
     */
    public synchronized CertEntry refreshAgCert(boolean forceDownload) {
        CertEntry retVal;
        if (!forceDownload && this.agCert != null) {
            retVal = this.revokeAgCert(this.agCert.getCertId());
        } else {
            retVal = this.revokeAgCert((String) null);
        }

        return retVal;
    }

    /**
     * An outgoing call revokes the held id; any other call fetches a fresh cert with no id.
     * Returns true whenever no id was passed, whatever the fetch gave. With an id it returns true
     * only if the replacement's id differs, ignoring case, and false when nothing was held or the
     * fetch returned null.
     */
    public synchronized boolean clearCert(Context context, boolean isManagedCert, boolean isOutgoingCall) {
        CertEntry certEntry = isManagedCert ? this.getAgCert() : this.getAppCert();
        logger.debug("MVPN-MITM-ClientCert", isManagedCert ? "AG Cert being cleared : " + this.currentAgCertId() : "App Cert being cleared : " + this.currentAppCertId());
        if (certEntry != null) {
            String certId = isOutgoingCall ? getCertId(certEntry) : null;
            CertEntry nextCert = isManagedCert ? this.revokeAgCert(certId) : this.revokeAppCert(certId);
            if (TextUtils.isEmpty(certId)) {
                return true;
            }
            if (nextCert != null) {
                return !certId.equalsIgnoreCase(nextCert.getCertId());
            }
        }

        return false;
    }

    public synchronized CertEntry getAppCert() {
        return this.appCert;
    }

    /**
     * Follows the same rules as revokeAgCert, applied to appCert, except that fetchCert never
     * flags app results.
     */
    private synchronized CertEntry revokeAppCert(String currentAppCert) {
        CertEntry retVal = null;
        if (TextUtils.isEmpty(currentAppCert)) {
            logger.debug("MVPN-MITM-ClientCert", "Fetching new App cert");
            this.appCert = null;
            retVal = this.fetchCert((String) null, false, 0);
            if (retVal != null) {
                this.appCert = retVal;
            }
        } else {
            logger.debug("MVPN-MITM-ClientCert", "Revoking App cert");
            boolean revoke = this.appCert != null && currentAppCert.equals(this.appCert.getCertId());
            if (revoke) {
                logger.debug("MVPN-MITM-ClientCert", "Fetching new App cert");
                this.appCert = null;
                retVal = this.fetchCert(currentAppCert, false, 0);
                if (retVal != null) {
                    this.appCert = retVal;
                }
            } else {
                logger.debug("MVPN-MITM-ClientCert", "Revoking of app cert cancelled. Was trying to revoke an already revoked certificate");
                retVal = this.appCert;
            }
        }

        return retVal;
    }

    /**
     * App-cert counterpart of refreshAgCert, with the same forceDownload rules.
     */
    public synchronized CertEntry refreshAppCert(boolean forceDownload) {
        CertEntry retVal;
        if (!forceDownload && this.appCert != null) {
            retVal = this.revokeAppCert(this.appCert.getCertId());
        } else {
            retVal = this.revokeAppCert((String) null);
        }

        return retVal;
    }
}
