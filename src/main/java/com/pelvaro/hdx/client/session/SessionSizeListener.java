package com.pelvaro.hdx.client.session;

import com.pelvaro.hdx.client.LogHelper;

public interface SessionSizeListener {
	/**
	 * No-op listener to use instead of null.
	 */
	SessionSizeListener NONE = (width, height) -> { };

	/**
	 * Invoked when the session size changes.
	 *
	 * @param width newWidth
	 * @param height newHeight
	 */
	void onSessionSizeChanged(int width, int height);

	class SessionSizeListeners {

		public static SessionSizeListener wrapWithLogging(SessionSizeListener delegate, LogHelper.LogSink sink) {
			// With a null sink the delegate is returned unwrapped; otherwise each change is logged
			// before it is forwarded.
			return sink != null ? (width, height) -> {
				sink.log("sessionSizeChanged(" + width + ", " + height + ")");
				delegate.onSessionSizeChanged(width, height);
			} : delegate;
		}
	}
}
