/*
 * A thread that calls target.tick(this) every interval milliseconds until endTimer is called. The
 * caller must start() it.
 */
package com.pelvaro.client.util;

public class Timer extends Thread {
    protected TimerUser target;
    protected int interval;
    protected volatile boolean alive;

    public Timer(TimerUser tu, int intrvl, ThreadGroup threadGroup, String threadName) {
        super(threadGroup, threadName);
        this.target = tu;
        this.interval = intrvl;
        this.alive = true;
    }

    public Timer(TimerUser tu, int intrvl) {
        this.target = tu;
        this.interval = intrvl;
        this.alive = true;
    }

    public Timer(TimerUser tu, int intrvl, String threadName) {
        super(threadName);
        this.target = tu;
        this.interval = intrvl;
        this.alive = true;
    }

    public void run() {
        // Each wait begins after the previous tick returns, so the period is interval plus tick
        // time. An interval of 0 waits until notified.
        while (alive == true) {
            try {
                synchronized(this) {
                    this.wait(interval);
                }
            } catch (InterruptedException ex) {}
            // Checked again so that endTimer during the wait stops the loop without a final tick.
            if (alive) {
                target.tick(this);
            }
        }
    }

    /**
     * notify wakes the pending wait so the thread exits at once.
     */
    public synchronized void endTimer() {
        this.alive = false;
        this.notify();
    }
}
