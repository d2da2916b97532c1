/*
 * Measures wall-clock time from construction to end() and logs it, but only when isEnabled is
 * true. isEnabled returns false, so neither call records a start time or logs.
 */
package com.pelvaro.client.Receiver.util;

public class TraceTimer {
    private String name;
    private long startTime;

    public TraceTimer(String name) {
        this.name = name;
        if (isEnabled() == true) {
            startTime = System.currentTimeMillis();
            AppLogger.warn("TraceTime", String.format("'%s' starts.", this.name));
        }
    }

    private boolean isEnabled() {
        return false;
    }

    public void end() {
        if (isEnabled()) {
            long duration = System.currentTimeMillis() - startTime;
            // For example, 2345 ms logs as 2 seconds 345 milliseconds.
            long sec = duration / 1000;
            long milliSec = duration % 1000;
            AppLogger.warn("TraceTime", String.format("'%s' ends. Duration: %d seconds %d milliseconds", this.name, sec, milliSec));
        }
    }
}
