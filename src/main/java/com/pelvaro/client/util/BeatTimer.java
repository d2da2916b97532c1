/*
 * Periodic Timer that calls its target's tick and keeps ticks on a fixed beat. Time spent inside
 * tick shortens the next wait, and each whole interval lost is counted so a caller can poll and
 * reset the count.
 */
package com.pelvaro.client.util;

public class BeatTimer extends Timer {
    /**
     * Written by the timer thread and read by getAndClearMissedTicks, both under the lock on this.
     */
    private int missedTicks;

    public BeatTimer(TimerUser tu, int intrvl, ThreadGroup threadGroup, String threadName) {
        super(tu, intrvl, threadGroup, threadName);
    }

    public BeatTimer(TimerUser tu, int intrvl) {
        super(tu, intrvl);
    }

    public BeatTimer(TimerUser tu, int intrvl, String threadName) {
        super(tu, intrvl, threadName);
    }

    public synchronized int getAndClearMissedTicks() {
        int missed = missedTicks;
        missedTicks = 0;
        return missed;
    }

    /**
     * The new interval is used when the next delay is computed, so a wait already in progress runs
     * out first.
     */
    public synchronized void updateInterval(int intrvl) {
        interval = intrvl;
    }

    public void run() {
        long delay = interval;
        while (alive) {
            try {

                synchronized (this) {
                    wait(delay);
                }
            } catch (InterruptedException e) {
            }

            if (alive) {
                long timeTaken = System.currentTimeMillis();
                target.tick(this);
                timeTaken = System.currentTimeMillis() - timeTaken;

                // count whole intervals spent in tick() as missed, and shorten the next wait
                // by the remainder to keep the beat
                synchronized (this) {
                    // With interval 100 and tick taking 250 ms, two ticks are counted as missed
                    // and the next wait is 100 - 50 = 50 ms.
                    missedTicks += (int) (timeTaken / interval);
                    delay = interval - timeTaken % interval;
                }
            }
        }
    }
}
