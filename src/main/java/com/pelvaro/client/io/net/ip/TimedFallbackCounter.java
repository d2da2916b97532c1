package com.pelvaro.client.io.net.ip;

/**
 * Performs a fallback counter on a timed basis.
 * <p>
 * The inner fallback counter is given the time elapsed since the previous countdown.
 * <p>
 * While not falling back, calls to {@link #countdown(long)} are spaced by at least the minimum retry delay, where the
 * first call to countdown is measured from the first {@link #getAsBoolean()} call.
 */
public class TimedFallbackCounter implements IFallbackCounter {

    private long m_lastCountdown = 0;
    private final long m_minimumRetryDelay;
    private final IFallbackCounter m_innerFallbackCounter;

    public TimedFallbackCounter(IFallbackCounter innerFallbackCounter, long minimumRetryDelay) {
        m_innerFallbackCounter = innerFallbackCounter;
        m_minimumRetryDelay = minimumRetryDelay;
    }

    @Override
    public boolean getAsBoolean() {
        if (m_lastCountdown == 0) {
            m_lastCountdown = System.currentTimeMillis();
        }

        return m_innerFallbackCounter.getAsBoolean();
    }


    @Override
    public boolean countdown(long n) {
        boolean fallingBack = false;

        if (n < 0) {
            m_lastCountdown = 0;
            fallingBack = m_innerFallbackCounter.countdown(n);

        } else {
            long currentTimeMillis = System.currentTimeMillis();
            n = currentTimeMillis - m_lastCountdown;
            m_lastCountdown = currentTimeMillis;
            fallingBack = m_innerFallbackCounter.countdown(n);

            if (!fallingBack && n <= m_minimumRetryDelay) {
                try {
                    Thread.sleep(m_minimumRetryDelay - n);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        return fallingBack;
    }


    @Override
    public String toString() {
        return m_innerFallbackCounter.toString();
    }
}
