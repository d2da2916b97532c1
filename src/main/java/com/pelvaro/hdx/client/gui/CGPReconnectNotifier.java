/*
 * Defines the callback that receives reconnect status events, plus a no-op instance and a static
 * helper. The helper keeps process-wide reconnecting and succeeded flags, maps a status to a text
 * resource ID, and can wrap a notifier so each event is logged before it is forwarded.
 */
package com.pelvaro.hdx.client.gui;

import app.resources.ResourceIds;

import com.pelvaro.hdx.client.LogHelper.LogSink;

public interface CGPReconnectNotifier {
	enum Status {STARTED, UPDATE, SUCCEEDED, FAILED}

	public static CGPReconnectNotifier DISCARD = new CGPReconnectNotifier() {
		public void onCgpReconnect2(ReconnectStatusEvent status) {}
	};

	void onCgpReconnect2(ReconnectStatusEvent status);

	public static class ReconnectHelper {
		private static boolean reconnecting = false;
		private static boolean succeeded = false;

		public static boolean getSucceeded() {
			return succeeded;
		}

		public static boolean getReconnecting() {
			return reconnecting;
		}

		public static int getStatusText(Status status) {
			switch (status) {
			case SUCCEEDED:
				return ResourceIds.reconnectSucceededText;
			case FAILED:
				return ResourceIds.reconnectFailedText;
			// STARTED and UPDATE both land here and share the in-progress text.
			default:
				return ResourceIds.reconnectingText;
			}
		}

		public static void updateState(Status status) {
			switch (status) {
			case STARTED:
				reconnecting = true;
				break;
			case FAILED:
				reconnecting = false;
				break;
			// Only setSucceeded clears succeeded; no status handled here resets it to false.
			case SUCCEEDED:
				reconnecting = false;
				// Falls through to default, which only breaks, so nothing further changes.
				succeeded = true;
			default:
				break;
			}
		}

		private static void notifyReconnect(final LogSink log, final CGPReconnectNotifier inner, final ReconnectStatusEvent status) {
			log.log("onCgpReconnect(" + status.getStatus() + ")");
			inner.onCgpReconnect2(status);
		}

		public static void setSucceeded(final boolean succeeded) {
			ReconnectHelper.succeeded = succeeded;
		}

		public static CGPReconnectNotifier wrapWithLogging(final CGPReconnectNotifier inner, final LogSink log) {
			// With a null log the inner notifier is returned as is, with no wrapper around it.
			return (log != null) ? new CGPReconnectNotifier() {
				public void onCgpReconnect2(final ReconnectStatusEvent status) {
					notifyReconnect(log, inner, status);
				}
			} : inner;
		}
	}
}
