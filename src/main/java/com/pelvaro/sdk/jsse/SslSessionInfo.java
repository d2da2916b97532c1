package com.pelvaro.sdk.jsse;

import javax.net.ssl.SSLSession;

/**
 * What an SSL session was made with; SocketFactory keeps it in the session under SESSION_KEY.
 */
public class SslSessionInfo {
	public static final String SESSION_KEY = "com.pelvaro.sdk.jsse.SslSessionInfo";

	private String providerName;
	private String protocolVersion;
	private String ciphersuite;

	void populate(String providerName, SSLSession session) {
		this.providerName = providerName;
		this.protocolVersion = session.getProtocol();
		this.ciphersuite = session.getCipherSuite();
	}

	public String getProviderName() {
		return providerName;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public String getCiphersuite() {
		return ciphersuite;
	}
}
