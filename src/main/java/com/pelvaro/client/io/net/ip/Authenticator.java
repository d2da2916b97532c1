package com.pelvaro.client.io.net.ip;

/**
 * Handles the Proxy authentication if the proxy requires authentication. Subclass this class to override the default
 * behaviour if required.
 */
public class Authenticator {
	/**
	 * Default answers no; subclasses override this.
	 */
	public boolean showQuestionDialog() {
		return false;
	}

	/**
	 * Default supplies no credentials; subclasses override this.
	 */
	public Credentials getUserCredentials(String realm, String address) {
		return null;
	}
}
