package com.pelvaro.hdx.client.io.net.ip;

/**
 * Decides when a connection attempt gives up its preferred transport and falls back to the other
 * one; getAsBoolean tells whether the fallback is due now.
 */
public interface Fallback {
    /**
     * Counts the time the last attempt took; a negative value resets the count. Returns true once
     * the fallback is due.
     */
    boolean countdown(long millis);

    boolean getAsBoolean();

    boolean isForcedFallback();

    void setForceFallback();
}
