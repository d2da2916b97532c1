package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.LocalizedStrings;
import com.pelvaro.client.util.ErrorMarker;
import com.pelvaro.client.util.ExceptionDetails;

import java.io.IOException;

/** Thrown for an SSL library error. It carries the key of its localized message
 * and the original exception that the library threw.
 */
public class SSLLibraryException extends IOException implements
                         ExceptionDetails, ErrorMarker {

	private final Throwable originalProblem;
	private final String messageKey;

	public SSLLibraryException(final String messageKey, final Throwable originalProblem) {
		this.messageKey = messageKey;
		this.originalProblem = originalProblem;
	}

	@Override
	public String getMessage() {
		// The message is looked up through the key each time it is read, so it follows the current
		// localization.
		return LocalizedStrings.getInstance().getString(messageKey);
	}

	public String getUserLocalizedMessage() {
		return this.getMessage();
	}
}
