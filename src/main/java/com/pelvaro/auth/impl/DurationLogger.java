package com.pelvaro.auth.impl;

import com.pelvaro.auth.AuthEnvironment;

/**
 * Logs start and elapsed time of an operation, only in debug mode.
 */
public class DurationLogger {

	private String name;
	private long startTime;

	
	/**
	 * Creates a new instance.
	 * @param name Name of the action/operation being tracked. If the log is enabled, it will be written out on the log as "'<name>' starts.".
	 */
	public DurationLogger(String name) {
		this.name = name;		
		if (isLoggingEnabled()) {	
			// startTime is set only in debug mode; logDuration checks the same flag, so it is read
			// only when it was set.
			this.startTime = System.currentTimeMillis();
			AuthUtils.logDebugFormatted("'%s' starts.", this.name);
		}
	}

	
	/**
	 * Logs the time elapsed since construction, if debug logging is enabled.
	 */
	public void logDuration() {		
		if (isLoggingEnabled()) {
			long end = System.currentTimeMillis();
			long delta = end - startTime;			
			// For example, 2345 ms is logged as 2 seconds 345 milliseconds.
			long seconds = delta/1000;
			long milliseconds = delta % 1000;
			AuthUtils.logDebugFormatted("'%s' ends. Duration: %d seconds %d milliseconds", name, seconds, milliseconds);
		}
	}

	
	private boolean isLoggingEnabled() {
		return AuthEnvironment.isDebugMode();
	}
}
