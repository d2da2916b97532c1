package com.pelvaro.sdk.jsse;

/**
 * Why the trust manager refused the server during a handshake: a CitrixSSLException message code
 * and its inserts.
 */
class HandshakeErrorInfo {
	private final String errorCode;
	private final Object[] errorArgs;

	HandshakeErrorInfo(String errorCode, Object[] errorArgs) {
		this.errorCode = errorCode;
		this.errorArgs = errorArgs;
	}

	String getErrorCode() {
		return errorCode;
	}

	Object[] getErrorArgs() {
		return errorArgs;
	}
}
