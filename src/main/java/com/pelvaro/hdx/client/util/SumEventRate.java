/*
 * Per-second rate of summed values: addSample keeps values parallel to the base stamps and drops
 * as many oldest values as update drops stamps, so sum covers the same window.
 */
package com.pelvaro.hdx.client.util;

import java.util.Deque;
import java.util.LinkedList;

public class SumEventRate extends EventRate
{
    private Deque<Long> window = new LinkedList<Long>();
    private long sum = 0;

    @Override
    protected long getValue() {
        return sum;
    }

    public void addSample(long val)
    {
        window.addLast(val);
        long toRemove = update();
        sum += val;
        for(int i = 0; i < toRemove; i++) {
            sum -= window.removeFirst();
        }
    }

    public SumEventRate(int ms)
    {
        super(ms);
    }
}
