package com.pelvaro.cas;

import android.util.Log;

import java.util.concurrent.Callable;

/**
 * Runs a send up to maxAttempts times, doubling the pause after each failure.
 */
public class RetryStrategy {
    private final int maxAttempts;
    private final long initialDelayMillis;

    public RetryStrategy() {
        this(3, 1000L);
    }

    public RetryStrategy(int maxAttempts, long initialDelayMillis) {
        this.maxAttempts = maxAttempts;
        this.initialDelayMillis = initialDelayMillis;
    }

    /**
     * Returns the first successful result; false when every attempt failed or threw.
     */
    public boolean run(Callable<Boolean> attempt) {
        long delay = initialDelayMillis;
        for (int i = 1; i <= maxAttempts; i++) {
            try {
                if (Boolean.TRUE.equals(attempt.call())) {
                    return true;
                }
            } catch (Exception e) {
                Log.w("CAS-Retry", "Attempt " + i + " failed: " + e.getMessage());
            }
            if (i < maxAttempts) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
                delay *= 2;
            }
        }
        return false;
    }
}
