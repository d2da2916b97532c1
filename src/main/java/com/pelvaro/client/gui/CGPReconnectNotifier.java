/*
 * A status callback for a reconnect in four stages. It also has a wrapper that logs each status
 * before passing it on, and a default that does nothing.
 */
package com.pelvaro.client.gui;

import com.pelvaro.client.TraceLogger;

public interface CGPReconnectNotifier {
	enum Status {Started, Update, Succeeded, Failed}

	/**
	 * Informs UI of CGP reconnect status.
	 * @param status status of the reconnect process
	 */
	void onStatusChanged(Status status);

	class ReconnectNotifiers {
		public static CGPReconnectNotifier withLogging(final CGPReconnectNotifier notifier, final TraceLogger.Sink logger) {
			if (logger != null) return new CGPReconnectNotifier() {
				@Override
				public void onStatusChanged(Status status) {
					logger.log("onCgpReconnect(" + status + ")");
					notifier.onStatusChanged(status);
				}
			};
			// With no logger, the caller's notifier is handed back as it is.
			return notifier;
		}
	}

	CGPReconnectNotifier DEFAULT = new CGPReconnectNotifier() {
		@Override
		public void onStatusChanged(Status status) {
		}
	};
}
