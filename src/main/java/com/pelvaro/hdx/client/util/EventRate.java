/*
 * Keeps a deque of System.nanoTime stamps covering the averaging period and turns a subclass's
 * getValue into a per-second rate. Subclasses call update once per event; it appends a stamp,
 * trims stale ones, stores the rate that getRate returns, and returns how many stamps it removed.
 */
package com.pelvaro.hdx.client.util;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class EventRate
{
    protected abstract long getValue();
    Deque samples;
    private long periodNanos;
    private long rate = 0;

    protected long update()
    {
        int i = 0;
        long limit = 0;
        long now = System.nanoTime();
        this.samples.addLast(now);
        if (this.samples.size() < 2) {
            return limit;
        }
        long safeNow = now - this.periodNanos;
        Iterator iter = this.samples.iterator();
        // count the leading samples older than the averaging period
        while(iter.hasNext() && ((Long)iter.next()).longValue() < safeNow) {
            limit++;
        }
        // Spares the newest stale stamp so the window spans at least the period; with a 1000 ms
        // period and stamps at 0, 0.5, 1.2 and now 1.6 s, only the 0 s stamp is dropped.
        if (limit > 0) {
            limit--;
        }
        while (i < limit) {
            this.samples.removeFirst();
            i++;
        }
        this.rate = Math.round(getValue() * 1.0E9d / (now - ((Long)this.samples.getFirst()).longValue()));
        return limit;
    }

    EventRate(int ms)
    {
        if(ms > 0) {
            this.samples = new LinkedList();
            this.periodNanos = ((long) ms) * 1000000;
            return;
        }
        throw new IllegalArgumentException("EventRate ctor: iAveragePeriodInMilliseconds <= 0");
    }

    public long getRate()
    {
        return this.rate;
    }
}
