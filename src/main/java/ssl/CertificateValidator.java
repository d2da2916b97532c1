/*
 * Decides whether to accept server certificates for one store id. It combines platform trust, a
 * copy pinned in CertificateStorage2 and a user prompt. checkServerCertificate and
 * checkSocketCertificate first ask the default X509TrustManager. When it rejects, or is missing,
 * validateChain compares the chain with the stored one; on a mismatch it shows a
 * certificate-warning dialog and stores the chain if the user accepts. verifyCertificate follows
 * the same compare, prompt and store path for a single SslCertificate. Refusals, dialog errors and
 * storage failures all end as CertificateException.
 */
package ssl;

import android.net.http.SslCertificate;

import com.pelvaro.client.Receiver.contracts.PromptContract.RequestType;
import com.pelvaro.client.Receiver.exceptions.CertStorageException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.storage.CertificateStorage2;
import com.pelvaro.client.Receiver.ui.activities.DialogActivity;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.params2.CertificateInfo;
import app.params2.ExceptionPromptResponse;
import app.params2.PromptResponseBase;

public class CertificateValidator implements AMParams.AMCertificateHandler {
    /**
     * Holds the pinned certificates under storeId, in both single-certificate and chain form.
     */
    private final CertificateStorage2 certStore;
    /**
     * Storage key for this validator. It is also compared with host names, where a mismatch only
     * logs in verifyCertificate but triggers deleteCertificateChain in validateChain.
     */
    private final String storeId;
    /**
     * Stays null when the factory cannot be obtained; the check methods then go straight to
     * validateChain.
     */
    private X509TrustManager trustManager;

    @Override
    public X509TrustManager getTrustManager() {
        return this.trustManager;
    }

    public CertificateValidator(String id, CertificateStorage2 store) {
        TrustManagerFactory tmf = null;
        this.certStore = store;
        this.storeId = id;
        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted CAs. Exceptions
            // from getInstance and init are logged rather than rethrown.
            tmf.init((KeyStore) null);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            AppLogger.info("SCertValidator", AppLogger.stackTraceOf(e));
        }
        if (tmf != null) {
            // Only the first trust manager is taken, and it is cast to X509TrustManager.
            this.trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        }
    }

    /**
     * Accepts when the certificate saved under storeId equals cert by CertificateComparator.
     * Otherwise it prompts, overwrites the saved certificate if the user accepts, and throws if
     * not. When nothing is saved, the prompt always runs.
     */
    @Override
    public void verifyCertificate(String hostName, SslCertificate cert) throws CertificateException {
        AppLogger.warn("SCertValidator", "Validating for store:" + this.storeId + " Host:" + hostName + " :" + cert);
        if (!this.storeId.toLowerCase().contains(hostName.toLowerCase())) {
            AppLogger.warn("SCertValidator", "store id differs from Host name:" + this.storeId + " Host:" + hostName);
        }
        boolean certAccepted = false;
        SslCertificate savedCert = this.certStore.loadCertificate(this.storeId);
        if (savedCert != null) {
            certAccepted = CertificateComparator.isSameCertificate(cert, savedCert);
        }
        if (!certAccepted) {
            if (promptForCertificate(hostName, cert)) {
                this.certStore.storeCertificate(this.storeId, cert);
            } else {
                throw new CertificateException("User did not trust the cert chain for Host " + hostName);
            }
        }
    }

    /**
     * Runs only after the platform trust manager has rejected the chain or is missing. If the host
     * is not contained in storeId, the presented chain goes to deleteCertificateChain before the
     * lookup. Acceptance needs the stored chain to equal the presented one element by element,
     * using each certificate's equals. Otherwise the user is prompted, and an accepted chain is
     * stored under the leaf's public key.
     */
    private void validateChain(String hostName, String authType, X509Certificate[] chain) throws CertificateException {
        AppLogger.warn("SCertValidator", "Validating for store:" + this.storeId + " Host:" + hostName + " authType:" + authType);
        if (!this.storeId.toLowerCase().contains(hostName.toLowerCase())) {
            AppLogger.warn("SCertValidator", "store id differs from Host:" + this.storeId + " Host:" + hostName);
            this.certStore.deleteCertificateChain(chain);
        }
        boolean certAccepted = false;
        X509Certificate[] loadedChain = loadCertificateChain();
        // A null or empty stored chain means nothing is pinned, so the prompt always follows.
        if (loadedChain != null && loadedChain.length > 0) {
            certAccepted = Arrays.deepEquals(loadedChain, chain);
        }
        if (!certAccepted) {
            if (promptForChain(hostName, chain)) {
                X509Certificate primaryCert = getPrimaryCertificate(hostName, chain);
                if (primaryCert != null) {
                    storeChain(primaryCert, chain);
                    return;
                }
                throw new CertificateException("Cannot get primary certificate for Host" + hostName);
            }
            throw new CertificateException("User did not trust the cert chain for Host " + hostName);
        }
    }

    /**
     * Turns storage failures into CertificateException, so callers of the trust checks see only
     * that type.
     */
    private X509Certificate[] loadCertificateChain() throws CertificateException {
        try {
            return this.certStore.getCertificateChain(this.storeId);
        } catch (CertStorageException e) {
            AppLogger.info("SCertValidator", AppLogger.stackTraceOf(e));
            throw new CertificateException("Cannot get cert chain from keystore");
        }
    }

    /**
     * Index 0 of a server chain is the leaf. An empty chain yields null, which makes validateChain
     * throw even after the user accepted.
     */
    private X509Certificate getPrimaryCertificate(String host, X509Certificate[] chain) {
        if (chain.length <= 0) {
            return null;
        }
        return chain[0];
    }

    /**
     * The dialog info carries either the SslCertificate or the X509 chain, with the other left
     * null.
     */
    private boolean promptForCertificate(String host, SslCertificate cert) throws CertificateException {
        return promptUser(new CertificateInfo(host, (X509Certificate[]) null, cert));
    }

    private boolean promptForChain(String host, X509Certificate[] chain) throws CertificateException {
        return promptUser(new CertificateInfo(host, chain, (SslCertificate) null));
    }

    /**
     * Only USER_OK returns true. USER_CANCEL and a null response return false, which makes callers
     * throw "did not trust". Every other response type throws here with its type named in the
     * message.
     */
    private boolean promptUser(CertificateInfo certInfo) throws CertificateException {
        PromptResponseBase promptResponse = (ExceptionPromptResponse) DialogActivity.showDialog(RequestType.CERT_WARNING, certInfo);
        boolean accepted = false;
        if (promptResponse != null) {
            AppLogger.warn("SCertValidator", "Response received for promptUser:" + promptResponse);
            switch (promptResponse.getPromptResponseType()) {
                case USER_OK:
                    accepted = true;
                    break;
                case USER_CANCEL:
                    AppLogger.info("SCertValidator", "User did not accept the cert chain for:" + certInfo.getHostname());
                    break;
                case EXCEPTION_THROWN:
                    throw new CertificateException("EXCEPTION_THROWN:" + promptResponse.getException());
                case APPLICATION_ERROR_OCCURRED:
                    throw new CertificateException("APPLICATION_ERROR_OCCURRED");
                case INVALID_REQUEST:
                    throw new CertificateException("INVALID_REQUEST");
                case TIMEOUT_OCCURRED:
                    throw new CertificateException("MAX_TIMEOUT_OCCURRED");
                default:
                    throw new CertificateException("Unknown Result:" + promptResponse.getPromptResponseType());
            }
        } else {
            AppLogger.info("SCertValidator", "Null response received for promptUser");
        }
        return accepted;
    }

    /**
     * The leaf's encoded public key is stored together with the chain, and storage errors become
     * CertificateException.
     */
    private void storeChain(X509Certificate primaryCertificate, X509Certificate[] chain) throws CertificateException {
        Key key = primaryCertificate.getPublicKey();
        try {
            this.certStore.storeCertificateChain(this.storeId, key.getEncoded(), chain);
        } catch (CertStorageException e) {
            AppLogger.info("SCertValidator", AppLogger.stackTraceOf(e));
            throw new CertificateException("Cannot Store certificates");
        }
    }

    /**
     * The missing-trust-manager case is thrown inside the try, so it takes the same fallback as a
     * platform rejection. Any exception from validateChain reaches the caller.
     */
    @Override
    public void checkServerCertificate(String host, int port, X509Certificate[] certificates, String authType) throws CertificateException {
        try {
            if (this.trustManager == null) {
                throw new CertificateException("no Default TrustManager");
            }
            this.trustManager.checkServerTrusted(certificates, authType);
        } catch (CertificateException e) {
            AppLogger.info("SCertValidator", AppLogger.stackTraceOf(e));
            validateChain(host, authType, certificates);
        }
    }

    /**
     * Follows the same flow as checkServerCertificate, and the socket argument plays no part in
     * the decision.
     */
    @Override
    public void checkSocketCertificate(String host, X509Certificate[] certificates, String authType, Socket socket) throws CertificateException {
        try {
            if (this.trustManager == null) {
                throw new CertificateException("no Default TrustManager");
            }
            this.trustManager.checkServerTrusted(certificates, authType);
        } catch (CertificateException e) {
            AppLogger.info("SCertValidator", AppLogger.stackTraceOf(e));
            validateChain(host, authType, certificates);
        }
    }
}
