/*
 * Periodic thread that, besides ticking the listener, counts the interval periods used up by
 * long-running ticks. It also shortens the next wait so ticks stay on the interval grid. Callers
 * read and clear that count with takeTickCount.
 */
package com.pelvaro.hdx.client.util;

public class CountingTickThread extends PeriodicThread {

    private int tickCount;

    public CountingTickThread(final TickListener listener, int intervalms, ThreadGroup group, String threadName) {
        super(listener, intervalms, group, threadName);
    }

    public CountingTickThread(final TickListener listener, int intervalms) {
        super(listener, intervalms);
    }

    public CountingTickThread(final TickListener listener, int intervalms, final String threadName) {
        super(listener, intervalms, threadName);
    }

    /**
     * Returns the intervals overrun since the last call and resets the counter to zero.
     */
    public synchronized int takeTickCount() {
        int ret = tickCount;
        tickCount = 0;
        return ret;
    }

    public synchronized void setIntervalMs (int intervalms) {
        intervalMs = intervalms;
    }

    @Override
    public void run(){
        long delay = intervalMs;

        while(running){
            try{
                synchronized(this) {
                    this.wait(delay);
                }
            } catch(InterruptedException ie) {
            }
            if (!running) {
                break;
            }
            final long tickTimeStart = System.currentTimeMillis();

            listener.tick(this);

            final long tickTimeEnd = System.currentTimeMillis();
            final long tickTimeDuration = tickTimeEnd - tickTimeStart;

            // count the intervals missed while ticking and wait only for the rest of the current one
            synchronized(this) {
                // For example, a 100 ms interval and a 250 ms tick add 2 to the count and make the
                // next wait 50 ms. intervalMs must be positive, since it is a divisor here.
                tickCount += (int) (tickTimeDuration / intervalMs);
                delay = intervalMs - (tickTimeDuration % intervalMs);
            }
        }
    }
}
