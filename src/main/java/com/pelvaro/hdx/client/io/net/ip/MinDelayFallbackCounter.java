/*
 * Wraps another Fallback and passes it the time measured between successive countdown calls
 * instead of the caller's value. When the wrapped counter needs no fallback and calls arrive too
 * quickly, it sleeps so attempts stay at least minimumRetryDelay milliseconds apart. A negative
 * argument clears the timing and goes straight to the wrapped counter.
 */
package com.pelvaro.hdx.client.io.net.ip;

public class MinDelayFallbackCounter implements Fallback {

    private long lastCountdown = 0;
    private final Fallback innerFallbackCounter;
    private final long minimumRetryDelay;

    public MinDelayFallbackCounter(Fallback innerFallbackCounter, long minimumRetryDelay) {
        this.innerFallbackCounter = innerFallbackCounter;
        this.minimumRetryDelay = minimumRetryDelay;
    }

    @Override
    public boolean countdown(long millis) {
        if (millis < 0) {
            lastCountdown = 0;
            return innerFallbackCounter.countdown(millis);
        }

        long now = System.currentTimeMillis();
        // While lastCountdown is still 0, dt is the whole clock value, so getAsBoolean seeds it
        // first.
        long dt = now - lastCountdown;
        lastCountdown = now;

        boolean isFallbackNeeded = innerFallbackCounter.countdown(dt);
        if (!isFallbackNeeded && dt <= minimumRetryDelay) {
            try {
                // With a 2000 ms minimum and a dt of 500 ms, this sleeps 1500 ms.
                Thread.sleep(minimumRetryDelay - dt);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it.
                Thread.currentThread().interrupt();
            }
        }
        return isFallbackNeeded;
    }

    @Override
    public boolean getAsBoolean() {
        if (lastCountdown == 0) {
            lastCountdown = System.currentTimeMillis();
        }
        return innerFallbackCounter.getAsBoolean();
    }

    @Override
    public boolean isForcedFallback() {
        return innerFallbackCounter.isForcedFallback();
    }

    @Override
    public void setForceFallback() {
        innerFallbackCounter.setForceFallback();
    }

    @Override
    public String toString() {
        return innerFallbackCounter.toString();
    }
}
