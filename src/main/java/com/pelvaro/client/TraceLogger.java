package com.pelvaro.client;

import android.util.Log;

/**
 * Trace output of the client's components. A sink writes one component's lines at a fixed
 * android.util.Log priority, each prefixed with the component's name; the class mask names the
 * trace class the lines belong to.
 */
public final class TraceLogger {

	private static final String TAG = "TraceLogger";

	public interface Sink {
		void log(String message);
	}

	private TraceLogger() {
	}

	public static Sink createSink(final int priority, final long traceClass, final String prefix) {
		return new Sink() {
			@Override
			public void log(String message) {
				Log.println(priority, TAG, prefix + message);
			}
		};
	}
}
