/*
 * Counts plain events per second over the window.
 */
package com.pelvaro.client.util;

public class EventRateSimple extends EventRate {
    public EventRateSimple(int iAveragePeriodInMilliseconds) {
        super(iAveragePeriodInMilliseconds);
    }

    public void MarkEvent() {
        MarkTimeAndCalculateRate();
    }

    @Override
    protected long GetTotalData() {
        // n kept stamps bound n - 1 intervals, so stamps at 400, 900 and 1500 ms give round(2 /
        // 1.1 s) = 2.
        return m_dequeEventTimes.size() - 1;
    }
}
