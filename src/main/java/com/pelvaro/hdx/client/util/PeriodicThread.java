/*
 * Thread that calls the listener's tick about every intervalMs until stopThread is called.
 */
package com.pelvaro.hdx.client.util;

public class PeriodicThread extends Thread{

    TickListener listener;

    int intervalMs;

    /**
     * Volatile, so the loop sees the change made by stopThread without holding the monitor.
     */
    volatile boolean running;

    PeriodicThread(final TickListener listener, int intervalms, ThreadGroup group, String threadName) {
        super(group, threadName);
        this.listener = listener;
        intervalMs = intervalms;
        running = true;
    }

    PeriodicThread(final TickListener listener, int intervalms) {
        this.listener = listener;
        intervalMs = intervalms;
        running = true;
    }

    public PeriodicThread(final TickListener listener, int intervalms, final String threadName) {
        super(threadName);
        this.listener = listener;
        intervalMs = intervalms;
        running = true;
    }

    public synchronized void stopThread(){
        running = false;
        // notify wakes a thread blocked in wait, so it exits without waiting out the rest of the
        // interval.
        this.notify();
    }

    @Override
    public void run(){
        while(running){
            try{
                synchronized(this){
                    // The wait restarts after each tick, so the time a tick takes is added to the
                    // period.
                    this.wait(intervalMs);
                }
            }catch(InterruptedException ie)
            {}
            // Rechecked after waking, so no tick fires once stopThread has run.
            if (running) {
                listener.tick(this);
            }
        }
    }
    
}
