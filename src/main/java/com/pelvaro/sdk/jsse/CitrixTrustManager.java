/*
 * Wraps the platform's X509TrustManager and adds two server checks once it has accepted the chain.
 * First, the leaf certificate's common name must match the one the ConnectionModel expects. Then
 * the certificates below the first trust anchor are checked against CRLs as the model's revocation
 * policy requires. A CRL comes from the model's cache or, when the policy allows network access,
 * is fetched from the certificate's distribution points and cached. Each refusal records a
 * HandshakeErrorInfo with a code and arguments, which getHandshakeError returns after the
 * handshake fails.
 */
package com.pelvaro.sdk.jsse;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;

import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Trusts a server as the platform's trust manager does, then checks the connection model's common
 * name and, by its revocation policy, the chain against the CRL cache (fetching missing CRLs from
 * the certificates' distribution points unless network access is ruled out). The reason for a
 * refusal is kept for SocketFactory.
 */
class CitrixTrustManager implements X509TrustManager {
	private final X509TrustManager jsseTrustManager;
	private final ConnectionModel model;
	private final KeyStore keyStore;
	/**
	 * Set by refuse and never cleared, so it holds the latest refusal on this instance.
	 */
	private HandshakeErrorInfo handshakeError;

	CitrixTrustManager(X509TrustManager jsseTrustManager, ConnectionModel model, KeyStore keyStore) {
		this.jsseTrustManager = jsseTrustManager;
		this.model = model;
		this.keyStore = keyStore;
	}

	SslSessionInfo createSessionInfo() {
		return new SslSessionInfo();
	}

	HandshakeErrorInfo getHandshakeError() {
		return handshakeError;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		jsseTrustManager.checkClientTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return jsseTrustManager.getAcceptedIssuers();
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			jsseTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			// The platform's message becomes the error argument, and its exception becomes the
			// cause.
			throw refuse("UNKNOWN_CERTIFICATE_ERROR", e, new Object[] { e.getMessage() });
		}
		String expected = model.getCommonName();
		String actual = commonName(chain[0]);
		// A null expected name skips this check; a leaf without a CN gives null, which never
		// matches a non-null expected name.
		if (expected != null && !expected.equalsIgnoreCase(actual))
			throw refuse("COMMON_NAME_MISMATCH", null, new Object[] { expected, actual });
		int policy = model.getRevocationPolicy();
		// Without a cache nothing is checked for revocation, whatever the policy.
		if (policy == ConnectionModel.REVOCATION_POLICY_NO_CHECK || model.getRevocationCache() == null)
			return;
		for (int i = 0; i < chain.length; i++) {
			// Stops at the first certificate held in the key store, so that certificate and any
			// above it in the chain are not checked.
			if (isTrustAnchor(chain[i]))
				break;
			// Only the no-network policy keeps findCrl to the cache.
			X509CRL crl = findCrl(chain[i], policy != ConnectionModel.REVOCATION_POLICY_NO_NETWORK_ACCESS);
			if (crl == null) {
				// Under the other policies a certificate with no CRL found is let through; only
				// MUST_CHECK refuses it.
				if (policy == ConnectionModel.REVOCATION_POLICY_MUST_CHECK)
					throw refuse("REVOCATION_STATUS_UNKNOWN", null, new Object[] { chain[i].getSubjectDN().getName() });
			} else if (crl.isRevoked(chain[i])) {
				throw refuse("CERTIFICATE_REVOKED", null, new Object[] { chain[i].getSubjectDN().getName() });
			}
		}
	}

	private CertificateException refuse(String code, Throwable cause, Object[] args) {
		handshakeError = new HandshakeErrorInfo(code, args);
		CertificateException e = new CertificateException(code);
		if (cause != null)
			e.initCause(cause);
		return e;
	}

	private boolean isTrustAnchor(X509Certificate cert) {
		try {
			return keyStore != null && keyStore.getCertificateAlias(cert) != null;
		} catch (Exception e) {
			return false;
		}
	}

	private X509CRL findCrl(X509Certificate cert, boolean mayFetch) {
		CRLCache cache = model.getRevocationCache();
		Date now = new Date();
		for (Iterator it = cache.getCRLs().iterator(); it.hasNext();) {
			X509CRL crl = (X509CRL) it.next();
			// The first cached CRL from the same issuer with no next update, or a next update
			// still ahead, is used; an expired one is passed over.
			if (crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal())
					&& (crl.getNextUpdate() == null || crl.getNextUpdate().after(now)))
				return crl;
		}
		if (!mayFetch)
			return null;
		try {
			String[] urls = CRLCache.getCrlDistributionUrls(cert);
			// The URLs are tried in order; a fetch that fails, or that returns a CRL from another
			// issuer, moves on to the next URL.
			for (int i = 0; i < urls.length; i++) {
				try {
					X509CRL crl = CRLCache.fetchCrl(urls[i]);
					if (crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal())) {
						cache.cacheCRL(crl);
						return crl;
					}
				} catch (Exception e) {
				}
			}
		} catch (CertificateException e) {
		}
		return null;
	}

	private static String commonName(X509Certificate cert) {
		RDN[] cns = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
		// Only the first CN value is used when the subject has several.
		return cns.length == 0 ? null : IETFUtils.valueToString(cns[0].getFirst().getValue());
	}
}
