/*
 * Decides whether a server certificate may be accepted for one store id. An X509 chain is first
 * checked against the platform trust store. If that fails, it is accepted when it equals the chain
 * saved for the store id. Otherwise the user is asked through a CERT_WARNING dialog, and on
 * approval the chain and leaf public key are saved, so an identical chain later passes without
 * asking. SslCertificate objects skip the trust-store step and follow the same compare, ask and
 * save path with their own storage entry, and every rejection reaches callers as
 * CertificateException.
 */
package com.pelvaro.client.Receiver.repository.validators;

import android.net.http.SslCertificate;
import android.support.annotation.NonNull;
import android.util.Log;

import app.params2.CertificateInfo;
import app.params2.ExceptionPromptResponse;

import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.exceptions.CertStorageException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.repository.storage.ICertStorage;
import com.pelvaro.client.Receiver.ui.activities.DialogActivity;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ServerCertValidator implements AMParams.IServerCertValidator {

    private static final String TAG = "SCertValidator";
    @NonNull
    private final ICertStorage mStorage;
    /**
     * This is the key for all reads and writes in the storage, and getAlias returns it.
     */
    @NonNull
    private final String mStoreId;
    /**
     * Stays null when the trust manager factory cannot be created or initialised. The validate
     * methods then treat every chain as rejected by the platform.
     */
    @NonNull
    private X509TrustManager mDefaultTM;

    public ServerCertValidator(@NonNull String storeId, @NonNull ICertStorage storage) {
        mStorage = storage;
        mStoreId = storeId;

        KeyStore keyStore = null;
        TrustManagerFactory tmf = null;
        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialising with a null KeyStore makes the factory use the platform's default trust
            // anchors.
            tmf.init(keyStore);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            e.printStackTrace();
        }

        if (tmf != null) {
            // Only the first trust manager of the factory is kept, cast to X509TrustManager.
            mDefaultTM = (X509TrustManager) tmf.getTrustManagers()[0];
        }
    }

    @Override
    public void validate(String hostName, int port, X509Certificate[] x509Certificates, String authType) throws CertificateException {
        // The catch covers both a platform rejection and the missing trust manager. Either case
        // hands the chain to the stored-chain and user check, whose exception is the one the
        // caller sees.
        try {
            if ( mDefaultTM != null ) {
                mDefaultTM.checkServerTrusted(x509Certificates, authType);
            } else {
                throw new CertificateException("no Default TrustManager");
            }
        } catch ( CertificateException e ) {
            e.printStackTrace();
            validate(hostName, authType, x509Certificates);
        }
    }

    @Override
    public void validate(String hostName, X509Certificate[] x509Certificates, String authType, Socket socket) throws CertificateException {
        // Same flow as the overload that takes a port.
        try {
            if ( mDefaultTM != null ) {
                mDefaultTM.checkServerTrusted(x509Certificates, authType);
            } else {
                throw new CertificateException("no Default TrustManager");
            }
        } catch ( CertificateException e ) {
            e.printStackTrace();
            validate(hostName, authType, x509Certificates);
        }
    }

    @Override
    public void validate(@NonNull String hostName, @NonNull SslCertificate certificate) throws CertificateException {
        Log.i(TAG, "Validating for store:" + mStoreId + " hostname:" + hostName + " :" + certificate);
        // A store id that does not contain the host name is only logged and does not change the
        // outcome.
        if ( !mStoreId.toLowerCase().contains(hostName.toLowerCase())) {
            Log.i(TAG, "store id differs from host name:" + mStoreId + " hostname:" + hostName);
        }
        SslCertificate knownCert = mStorage.getSslCertificate(mStoreId);
        // A stored certificate matches only through certificateEquals, which compares the names
        // and validity dates.
        boolean isValid = (knownCert!=null) && SslCertificateValidator.certificateEquals(certificate, knownCert);
        if ( isValid ) return;
        boolean isAllowed = promptUser(hostName, certificate);
        if (!isAllowed) {
            throw new CertificateException("User did not trust the cert chain for hostname " + hostName);
        }
        // This runs only after the user approved, and it saves the certificate for this store id.
        mStorage.setSslEntry(mStoreId, certificate);
    }

    @Override
    public String getAlias() {
        return mStoreId;
    }

    /**
     * A non-empty stored chain that is element-wise equal to the presented one (Arrays.deepEquals,
     * using each certificate's equals) is accepted without asking. Otherwise the user is prompted,
     * and an approved chain is stored. An empty chain fails after the prompt because no leaf
     * certificate can be taken from it.
     */
    private void validate(String hostName, String authType, X509Certificate[] chain) throws CertificateException {
        Log.i(TAG, "Validating for store:" + mStoreId + " hostname:" + hostName + " authType:" + authType);
        if ( !mStoreId.toLowerCase().contains(hostName.toLowerCase())) {
            Log.i(TAG, "store id differs from host name:" + mStoreId + " hostname:" + hostName);
            // When the store id does not match the host, the presented chain is also handed to the
            // storage's dumpChain.
            mStorage.dumpChain(chain);
        }
        X509Certificate[] knownChain = getStoredChain();
        boolean isValid = knownChain != null && knownChain.length > 0;
        if (isValid) {
            isValid = Arrays.deepEquals(knownChain, chain);
            if (isValid) return;
        }
        boolean isAllowed = promptUser(hostName, chain);
        if (!isAllowed) {
            throw new CertificateException("User did not trust the cert chain for hostname " + hostName);
        }
        X509Certificate primaryCert = getPrimaryCert(hostName, chain);
        if (primaryCert == null) {
            throw new CertificateException("Cannot get primary certificate for host name " + hostName);
        }
        storeCertChain(primaryCert, chain);
    }

    private boolean promptUser(@NonNull String hostName, @NonNull X509Certificate[] chain) throws CertificateException {
        PromptParams.CertRequest request = new PromptParams.CertRequest(hostName, chain, null);
        return promptUser(request);
    }

    private boolean promptUser(@NonNull String hostName, @NonNull SslCertificate certificate) throws CertificateException {
        PromptParams.CertRequest request = new PromptParams.CertRequest(hostName, null, certificate);
        return promptUser(request);
    }

    /**
     * Returns true only for USER_OK. Every other response type, including unknown ones, throws a
     * CertificateException that names the reason, so callers never get false from here.
     */
    private boolean promptUser(PromptParams.CertRequest request) throws CertificateException {
        ExceptionPromptResponse response = (ExceptionPromptResponse) DialogActivity.showDialog(PromptContract.RequestType.CERT_WARNING,
                new CertificateInfo(request.getHostName(), request.getChain(), request.getCertificate()));
        Log.i(TAG, "Response received for promptUser:" + response.toString());

        switch (response.getPromptResponseType()) {
            case USER_OK:
                return true;
            case USER_CANCEL:
                throw new CertificateException("User did not accept the cert chain for:" + request.getHostName());
            case EXCEPTION_THROWN:
                throw new CertificateException("EXCEPTION_THROWN:" + response.getException());
            case APPLICATION_ERROR_OCCURRED:
                throw new CertificateException("APPLICATION_ERROR_OCCURRED");
            case INVALID_REQUEST:
                throw new CertificateException("INVALID_REQUEST");
            case TIMEOUT_OCCURRED:
                throw new CertificateException("MAX_TIMEOUT_OCCURRED");
            default:
                throw new CertificateException("Unknown Result:" + response.getPromptResponseType());
        }
    }

    /**
     * A storage failure becomes CertificateException, so the check fails instead of passing. A
     * null result means nothing is stored for the store id.
     */
    private X509Certificate[] getStoredChain() throws CertificateException {
        X509Certificate[] knownChain;
        try {
            knownChain = mStorage.getCertificateChain(mStoreId);
        } catch (CertStorageException e) {
            e.printStackTrace();
            throw new CertificateException("Cannot get cert chain from keystore");
        }
        return knownChain;
    }

    private X509Certificate getPrimaryCert(String hostName, X509Certificate[] chain) throws CertificateParsingException {
        // The first element of a server chain is the server's own certificate, and an empty chain
        // gives null.
        return chain.length > 0 ? chain[0] : null;
    }

    /**
     * Saves the leaf's encoded public key together with the full chain under the store id, and
     * reports a storage failure as CertificateException.
     */
    private void storeCertChain(X509Certificate primaryCert, X509Certificate[] chain) throws CertificateException {
        PublicKey key = primaryCert.getPublicKey();
        try {
            mStorage.setKeyEntry(mStoreId, key.getEncoded(), chain);
        } catch (CertStorageException e) {
            e.printStackTrace();
            throw new CertificateException("Cannot Store certificates");
        }
    }
}
