/*
 * Basic scheme handler that keeps the credentials it is given and the realm from the challenge,
 * and always asks for credentials.
 */
package com.pelvaro.client.io.net.ip;

import java.util.Map;

class BasicAuthHandler extends AuthHandler {

	private static final String REALM = "realm";

	private String username;
	private String password;
	private String realm;

	private void init(Credentials credentials) {
		this.username = credentials.username;
		this.password = credentials.password;
	}

	public String getResponse() {
		// Joined as username:password with no encoding, e.g. user and pw give user:pw; a null
		// field appears as the text null.
		String auth = username + ":" + password;
		return auth;
	}

	public boolean keepAlive() {
		return false;
	}

	public void init(Map params) {
		String realm = (String) params.get(REALM);
		this.realm = realm;
	}

	public void setCredentials(String hostPort, Credentials credentials) {
		init(credentials);
	}

	public boolean wantsCredentials() {
		return true;
	}
}
