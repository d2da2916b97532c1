package com.pelvaro.client.util;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Rate per second of summed scalar values, over the window kept by EventRate.
 */
public class EventRateScalar extends EventRate {
    public EventRateScalar(int iAveragePeriodInMilliseconds) {
        super(iAveragePeriodInMilliseconds);
        m_dequeScalarData = new LinkedList<Long>();
    }

    public void MarkEvent(long lScalar) {
        m_dequeScalarData.addLast(lScalar);

        long lDataToRemove = MarkTimeAndCalculateRate();

        m_lRunningTotal += lScalar;

        // Removing as many values as the base removed stamps keeps both deques aligned. The -1
        // returned on the first mark runs no iterations.
        for (int i = 0; i < lDataToRemove; i++) {
            m_lRunningTotal -= m_dequeScalarData.removeFirst();
        }
    }

    protected long GetTotalData() {
        return m_lRunningTotal;
    }

    private long m_lRunningTotal;
    private Deque<Long> m_dequeScalarData;
}
