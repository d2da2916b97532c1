/*
 * Sliding-window rate. Each mark stores a nanoTime stamp and drops stamps older than the period,
 * keeping one just before the cutoff. It then divides the subclass's GetTotalData by the kept time
 * span to get units per second.
 */
package com.pelvaro.client.util;

import java.util.Deque;
import java.util.LinkedList;

public abstract class EventRate {
    private static long NOTENOUGHDATA_VALUE = -1;

    protected EventRate(int iRatePeriodInMilliseconds) {
        if (iRatePeriodInMilliseconds <= 0) {
            throw new IllegalArgumentException("EventRate ctor: iAveragePeriodInMilliseconds <= 0");
        }

        m_dequeEventTimes = new LinkedList<Long>();
        // Multiplying by a long keeps large millisecond periods from overflowing int.
        m_lRatePeriodInNanos = iRatePeriodInMilliseconds * 1000000L;
    }

    public long GetRate() {
        return m_lRate;
    }

    /**
     * Returns how many stamps were removed, or -1 with the rate unchanged while fewer than two
     * stamps exist. For example, with period 1000 ms, stamps at 0, 400, 900 and 1500 ms give a
     * cutoff of 500: two stamps are older, one is removed, and the span is 1100 ms.
     */
    protected long MarkTimeAndCalculateRate() {
        long lEventTime = System.nanoTime();

        m_dequeEventTimes.addLast(lEventTime);

        long lRemoveCount;

        if (m_dequeEventTimes.size() >= 2) {
            long lCutoffTime = lEventTime - m_lRatePeriodInNanos;

            lRemoveCount = 0;
            for (long lTime : m_dequeEventTimes) {
                if (lTime >= lCutoffTime) {
                    break;
                }
                lRemoveCount++;
            }

            if (lRemoveCount > 0) {
                // keep one time before the cutoff, to have a measure of the expected rate
                lRemoveCount--;
            }

            for (int i = 0; i < lRemoveCount; i++) {
                m_dequeEventTimes.removeFirst();
            }

            long lData = GetTotalData();
            long lPeriod = lEventTime - m_dequeEventTimes.getFirst();

            m_lRate = Math.round((double) lData * 1000000000.0 / (double) lPeriod);
        } else {
            lRemoveCount = NOTENOUGHDATA_VALUE;
        }

        return lRemoveCount;
    }

    protected abstract long GetTotalData();

    protected Deque<Long> m_dequeEventTimes;
    private long m_lRatePeriodInNanos;
    private long m_lRate = NOTENOUGHDATA_VALUE;
}
