/*
 * An IOException that carries a message key and optional format arguments instead of fixed text,
 * resolving them against a resource bundle each time a message is requested.
 */
package com.pelvaro.sdk.jsse;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CitrixSSLException extends IOException {

	static final long serialVersionUID = 0L;
	private final String errorMessageCode;
	private final Object[] errorMessageInserts;

	protected static final String BUNDLE_NAME = "com.pelvaro.sdk.jsse.SSLErrorMessages";

	CitrixSSLException(String errorMessageCode, Throwable cause, Object[] errorMessageInserts) {
		if (cause != null)
			initCause(cause);
		this.errorMessageCode = errorMessageCode;
		this.errorMessageInserts = errorMessageInserts;
	}

	public String getErrorMessageCode() {
		return errorMessageCode;
	}

	public Object[] getErrorMessageInserts() {
		return errorMessageInserts;
	}

	/**
	 * Looks the key up in the bundle for the given locale and fills in the inserts with
	 * MessageFormat when there are any. A missing bundle yields a fixed English fallback naming
	 * the key, but a missing key makes getString throw MissingResourceException.
	 */
	public String getLocalizedMessage(Locale locale) {
		ResourceBundle bundle;

		try {
			bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
		} catch (MissingResourceException e) {
			return new StringBuffer()
					.append("Could not load localized error message for \"")
					.append(errorMessageCode).append("\"").toString();
		}

		String errorMessage = bundle.getString(errorMessageCode);
		if (errorMessageInserts != null)
			errorMessage = MessageFormat.format(errorMessage, errorMessageInserts);

		return errorMessage;
	}

	@Override
	public String getMessage() {
		return getLocalizedMessage(Locale.getDefault());
	}
}
