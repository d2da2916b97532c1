package com.pelvaro.auth.impl;

/**
 * Marks a call out to the host's callback: exit logs how long the host took since enter.
 */
public class CallScope {
	private DurationLogger duration;

	public void enter() {
		duration = new DurationLogger("host callback");
	}

	public void exit() {
		if (duration != null) {
			duration.logDuration();
			duration = null;
		}
	}
}
