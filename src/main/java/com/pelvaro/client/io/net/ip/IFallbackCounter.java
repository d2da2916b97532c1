package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.LogHelper;
import com.pelvaro.client.util.CtxBooleanSupplier;

/**
 * Interface of a reconnect fallback counter.
 * 
 *
 */
public interface IFallbackCounter extends CtxBooleanSupplier {
	/**
	 * Report (re)connection attempt at the specified time and return if
	 * the retrying must stop and fall back.
	 * 
	 * @param cnxnTimeMillis
	 * Time in milliseconds since 1970, 1, 1 (same as System.currentTimeMillis).
	 * Pass a negative value if (re)connection attempt succeeded, meaning that function
	 * resets internal "counted" data and returns a value equivalent to false.
	 * 
	 * @return
	 * true iff an attempted "reconnect" should fall back to some other means,
	 * e.g. ICA connection initially; false (do reconnect normally) otherwise.
	 */
	boolean countdown(long cnxnTimeMillis);
	
	/**
	 * Helper methods to create/inject a logging wrapper around a fallback counter.
	 */
	static class Impl {
        public static IFallbackCounter wrapWithLogging(final IFallbackCounter fallbackCounter, final LogHelper.ILogger logger) {
	        // With a null logger the counter is returned unwrapped.
	        return logger != null? new IFallbackCounter() {
				@Override
				public boolean getAsBoolean() {
					boolean result = fallbackCounter.getAsBoolean();
					logger.log("getAsBoolean() returned " + result + ": " + fallbackCounter.toString());
					return result;
				}

				@Override
				public boolean countdown(long cnxnTimeMillis) {
					// The status is captured before countdown so a reset log line shows the state
					// that was cleared.
					String status0 = fallbackCounter.toString();
					boolean result = fallbackCounter.countdown(cnxnTimeMillis);
					// show previous status too for debugging windowing
					logger.log("countdown(" + cnxnTimeMillis + ") returned " + result + ": " + 
							(cnxnTimeMillis < 0
							? status0 + " - success, reset"
							: fallbackCounter.toString() + (result? " - fall back" : " - try again"))
					);
					return result;
				}
	        } : fallbackCounter;
	    }
	}

}
