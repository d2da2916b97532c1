/*
 * Counts elapsed time down from a threshold and reports true once the countdown reaches zero, then
 * turns itself off. A forced fallback overrides everything, so every later countdown call reports
 * true. A threshold of zero never fires. A permanent counter becomes active again on the call
 * after it fires and restarts from the full threshold.
 */
package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.util.LogFacade;

public class FallbackCounter implements Fallback {
	
	final private long threshold;
	boolean forcedFallback ;

	@Override
	public boolean isForcedFallback() {
		return forcedFallback;
	}

	@Override
	public void setForceFallback() {
		LogFacade.logVerbose("Network", "setForceFallback");
		this.active = false;
		this.forcedFallback = true;
	}

	private boolean active;
	private long remaining; // time left before the countdown expires
	private final boolean permanent;

	public FallbackCounter(boolean permanent) {
		this.permanent = permanent;
		this.active = permanent;
		this.threshold = 0;
		this.remaining = 0;
	}
	
	public FallbackCounter(long threshold) {
		this.permanent = true;
		this.active = true;
		this.threshold = threshold;
		this.remaining = threshold;
	}

	@Override
	public boolean countdown(long elapsed) {
		if (isForcedFallback ()) {
			return true;
		}
		if (threshold == 0) {
			return false;
		}
		
		// An inactive counter or a negative elapsed value resets remaining to the threshold and
		// restores active to the permanent flag, so a non-permanent counter stays off.
		if (!active || elapsed < 0)
		{
			// reset the timer to zero and 
			// turn off activity
			active = permanent;
			remaining = threshold;
			return false;
		}
		
		// Example: threshold 1000 and two calls with 600 leave 400 and then -200, so the second
		// call returns true.
		if ((remaining-= elapsed) > 0) {
			return false;
		}
		
		// Countdown reached
		remaining = 0;
		active = false; // we turn off instead.
		return true;
	}
	
	@Override
	public boolean getAsBoolean() {
		return active;
	}
	
	@Override
	public String toString() {
		return "[FallbackCounter:" + active + ":" + remaining + "]";
	}
}
