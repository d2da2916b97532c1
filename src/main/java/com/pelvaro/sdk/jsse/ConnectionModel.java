/*
 * Holds the TLS settings of a connection: revocation policy, CRL cache, expected common name,
 * cipher suites and enabled protocols. The setters filter their input against fixed allow-lists.
 * setCipherSuites maps OpenSSL-style names to Java names and keeps only allowed suites, while
 * addAllowedProtocol accepts only SSLv3 and TLSv1. getCipherSuites narrows the suites when TLSv1
 * is not enabled. equals and hashCode cover policy, common name, suites and protocols, but not the
 * CRL cache.
 */
package com.pelvaro.sdk.jsse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

public class ConnectionModel implements Cloneable {
	/**
	 * Values for setRevocationPolicy; this class only stores and returns them.
	 */
	public static final int REVOCATION_POLICY_NO_CHECK			= 0;
	public static final int REVOCATION_POLICY_NO_NETWORK_ACCESS	= 1;
	public static final int REVOCATION_POLICY_FULL_CHECK		= 2;
	public static final int REVOCATION_POLICY_MUST_CHECK		= 3;

	private static final String SSL_V3_PROTOCOL = "SSLv3";
	private static final String TLS_V1_PROTOCOL = "TLSv1";

	/**
	 * Both naming styles are listed so that intersect keeps a suite in either form, and results of
	 * setCipherSuites follow the order given here.
	 */
	public static final String ALLOWED_CIPHERSUITES[] = new String[] {
		"TLS_RSA_WITH_AES_256_CBC_SHA",
		"TLS_RSA_WITH_AES_128_CBC_SHA",
		"SSL_RSA_WITH_RC4_128_SHA",
		"SSL_RSA_WITH_RC4_128_MD5",
		"SSL_RSA_WITH_3DES_EDE_CBC_SHA",

		"AES256-SHA",
		"AES128-SHA",
		"RC4-SHA",
		"RC4-MD5",
		"DES-CBC3-SHA",
	};

	public static final String ALLOWED_CIPHERSUITES_SSL_ONLY[] = new String[] {
		"SSL_RSA_WITH_RC4_128_SHA",
		"SSL_RSA_WITH_RC4_128_MD5",
		"SSL_RSA_WITH_3DES_EDE_CBC_SHA",

		"RC4-SHA",
		"RC4-MD5",
		"DES-CBC3-SHA",
	};

	// Hard coded mapping of OpenSSL cipher names to Android cipher names
	public static final String ANDROID_CIPHERSUITES_MAP[][] = new String[][] {
		{"AES256-SHA","TLS_RSA_WITH_AES_256_CBC_SHA"},
		{"AES128-SHA","TLS_RSA_WITH_AES_128_CBC_SHA"},
		{"RC4-SHA","SSL_RSA_WITH_RC4_128_SHA"},
		{"RC4-MD5","SSL_RSA_WITH_RC4_128_MD5"},
		{"DES-CBC3-SHA","SSL_RSA_WITH_3DES_EDE_CBC_SHA"},
	};

	/**
	 * Consulted by addAllowedProtocol; nothing in this class adds to it after class
	 * initialization.
	 */
	private static Vector ALLOWED_PROTOCOLS = new Vector();
	static {
		// protocols that may be enabled
		ALLOWED_PROTOCOLS.addElement(SSL_V3_PROTOCOL);
		ALLOWED_PROTOCOLS.addElement(TLS_V1_PROTOCOL);
	}

	protected static Vector toVector(Object[] array) {
		Vector vector = new Vector();
		for (int i=0; i<array.length; i++)
			vector.addElement(array[i]);
		return vector;
	}

	/**
	 * Returns the elements of a that also occur in b, in a's order, or null when either is null.
	 * Example: a {"X","Y","Z"} and b {"Z","X"} give {"X","Z"}.
	 */
	protected static String []intersect(String[] a, String[] b) {
		if ((a == null) || (b == null))
			return null;

		Vector modelVector = toVector(b);
		Vector intersectVector = new Vector();
		for (int i=0; i<a.length; i++)
			if (modelVector.contains(a[i]))
				intersectVector.addElement(a[i]);

		return (String[])intersectVector.toArray(new String[0]);
	}

	public ConnectionModel() {
		try {
			// With a null directory the CRLCache constructor loads nothing, so a new model starts
			// with an empty, memory-only cache and the catch is not reached.
			crlCache = new CRLCache(null);
		} catch (IOException e) {
		}
	}

	/**
	 * Returns a copy of the configured cipher suites when TLSv1 is enabled;
	 * otherwise only those configured cipher suites that are SSL-only suites.
	 */
	protected String[] getCipherSuites() {
		// Example: suites {TLS_RSA_WITH_AES_128_CBC_SHA, SSL_RSA_WITH_RC4_128_MD5} with only SSLv3
		// enabled give {SSL_RSA_WITH_RC4_128_MD5}; with no protocol enabled, the same narrowing
		// applies.
		return cipherSuites == null ? null :
			enabledProtocols.contains(TLS_V1_PROTOCOL) ?
					(String[])cipherSuites.clone() : intersect(ALLOWED_CIPHERSUITES_SSL_ONLY, cipherSuites);
	}

	public void addAllowedProtocol(String protocol) {
		// Protocols outside SSLv3 and TLSv1 and repeats are ignored. Insertion order is kept, and
		// equals compares protocol lists in that order.
		if (ALLOWED_PROTOCOLS.contains(protocol) && !enabledProtocols.contains(protocol))
			enabledProtocols.addElement(protocol);
	}

	String getCommonName() {
		return commonName;
	}

	protected String []getEnabledProtocols() {
		String []emptyArray = new String[0];
		return (String [])enabledProtocols.toArray(emptyArray);
	}

	protected int getRevocationPolicy() {
		return revocationPolicy;
	}

	protected CRLCache getRevocationCache() {
		return crlCache;
	}

	@Override
	public boolean equals( Object other) {
		// result becomes true only if the revocation policies match, and each later check runs
		// only while it is still true. Common names and cipher suites are compared only when both
		// sides are non-null.
		boolean result = false;
		if (other instanceof ConnectionModel) {
			ConnectionModel otherModel = (ConnectionModel)other;

			// Check revocationPolicy.
			if (revocationPolicy == otherModel.revocationPolicy) {
				result = true;
			}

			// Check commonName.
			if ( result && (commonName != null) && (otherModel.commonName != null)) {
				result = commonName.equals(otherModel.commonName);
			}

			// Check cipherSuits.
			if ( result && (cipherSuites != null) && (otherModel.cipherSuites != null)) {
				result = Arrays.equals(cipherSuites, otherModel.cipherSuites);
			}

			// Check enabledProtocols.
			String []myProtocols = getEnabledProtocols();
			String [] otherProtocols = otherModel.getEnabledProtocols();
			// getEnabledProtocols always returns an array, so this comes down to an
			// order-sensitive Arrays.equals.
			if (result && (myProtocols != null || otherProtocols != null)) {
				if (myProtocols == null && otherProtocols != null) {
					result = false;
				} else if (myProtocols != null && otherProtocols == null) {
					result = false;
				} else {
					result = Arrays.equals(myProtocols, otherProtocols);
				}
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		int result = 0;

		// Combining with XOR makes the hash independent of the order of suites and protocols, and
		// a value that appears twice cancels out.
		result ^= revocationPolicy;

		if (cipherSuites != null) {
			for(int i = 0; i < cipherSuites.length; ++i) {
				result ^= cipherSuites[i].hashCode();
			}
		}

		if (commonName != null) {
			result ^= commonName.hashCode();
		}

		String []myProtocols = getEnabledProtocols();
		if (myProtocols != null) {
			for(int i = 0; i < myProtocols.length; ++i) {
				result ^= myProtocols[i].hashCode();
			}
		}

		return result;
	}

	/**
	 * Inserts each OpenSSL-style name found in ANDROID_CIPHERSUITES_MAP with its mapped name just
	 * before it, then filters through ALLOWED_CIPHERSUITES, whose order the result takes. Example:
	 * {"RC4-MD5","FOO"} becomes {"SSL_RSA_WITH_RC4_128_MD5","RC4-MD5","FOO"}, then
	 * {"SSL_RSA_WITH_RC4_128_MD5","RC4-MD5"}. A null array fails at its length.
	 */
	public void setCipherSuites(String[] newCipherSuites) {
		Vector vec = new Vector();
		for (int i = 0; i < newCipherSuites.length; i++) {
			for (int j = 0; j < ANDROID_CIPHERSUITES_MAP.length; j++) {
				if (newCipherSuites[i].equals(ANDROID_CIPHERSUITES_MAP[j][0]))
					vec.addElement(ANDROID_CIPHERSUITES_MAP[j][1]);
			}
			vec.addElement(newCipherSuites[i]);
		}
		String newVectorArray[] = (String[]) vec.toArray(new String[0]);
		cipherSuites = intersect(ALLOWED_CIPHERSUITES, newVectorArray);
	}

	public void setCommonName(String newCommonName) {
		commonName = newCommonName;
	}

	public void setRevocationCache(CRLCache newCrlCache) {
		crlCache = newCrlCache;
	}

	/**
	 * Stored as given, with no check against the REVOCATION_POLICY constants.
	 */
	public void setRevocationPolicy(int newRevocationPolicy) {
		revocationPolicy = newRevocationPolicy;
	}

	private int revocationPolicy = REVOCATION_POLICY_NO_CHECK;
	private CRLCache crlCache;
	private String commonName;
	private String cipherSuites[];
	/**
	 * Starts empty, so until TLSv1 is added, getCipherSuites returns only SSL-only suites.
	 */
	private Vector enabledProtocols = new Vector();
}
