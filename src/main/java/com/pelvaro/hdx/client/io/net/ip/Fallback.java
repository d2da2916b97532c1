package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.hdx.client.LogHelper;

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

    final class Factory {
        private Factory() {
        }

        /**
         * Wraps inner so that each countdown logs its state (inner's toString) through the logger;
         * a null logger, as createLogger gives when the trace class is off, logs nothing.
         */
        public static Fallback create(final Fallback inner, final LogHelper.LogSink logger) {
            return new Fallback() {
                @Override
                public boolean countdown(long millis) {
                    boolean result = inner.countdown(millis);
                    if (logger != null) {
                        logger.log(inner.toString());
                    }
                    return result;
                }

                @Override
                public boolean getAsBoolean() {
                    return inner.getAsBoolean();
                }

                @Override
                public boolean isForcedFallback() {
                    return inner.isForcedFallback();
                }

                @Override
                public void setForceFallback() {
                    inner.setForceFallback();
                }

                @Override
                public String toString() {
                    return inner.toString();
                }
            };
        }
    }
}
