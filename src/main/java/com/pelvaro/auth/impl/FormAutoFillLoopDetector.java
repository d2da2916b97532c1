/*
 * Detects a form auto-fill that keeps resubmitting too quickly. Callers call markStart before each
 * request and recordAndCheck after it. Each elapsed time goes into a window of the last 10
 * durations, and once more than 10 requests are recorded, an average under 500 ms raises a
 * SystemException. Both public methods are synchronized over the shared start time, counter and
 * window.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.Iterator;
import java.util.LinkedList;

public class FormAutoFillLoopDetector {
    private long lastStartTime = 0;
    /**
     * Counts every recorded request and is never reset, unlike the window, which holds only the
     * latest ten.
     */
    private int requestCount = 0;
    private LinkedList recentDurations = new LinkedList();
    private final static int maxEntries = 10;

    private void recordDuration(long requestDuration ){
        requestCount += 1;
        recentDurations.add(requestDuration);
        // Drops the oldest entry so the window never exceeds ten durations.
        if (recentDurations.size() > maxEntries ){
            recentDurations.removeFirst();
        }
    }
    private long averageDuration(){
        long averageDuration = 0;
        int count = recentDurations.size();
        if (count > 0) {
            Iterator iterator = recentDurations.iterator();
            while (iterator.hasNext()) {
                averageDuration += (Long) iterator.next();
            }
            // Integer division truncates: durations of 100 and 101 ms average to 100.
            averageDuration /= recentDurations.size();
        }
        return averageDuration;
    }
    private void checkForLoop() throws SystemException {
        // Needs at least 11 recorded requests, by which point the window is full. Example: a
        // window averaging 499 ms throws, while one averaging 500 ms does not.
        if (requestCount > 10){
            final long fastLoopThreshold = 500; // msec
            long averageDurationOfRequests = averageDuration();
            if (averageDurationOfRequests < fastLoopThreshold){
                throw AuthManException.systemError(AuthUtils.formatMessage("FormAutoFillLoopDetector detected auto-fill looping behaviour. %s auth fulfiller requests." +
                                " Average time %s milliseconds for last %s loops", requestCount, averageDurationOfRequests, recentDurations.size()));
            }
        }
    }
    public synchronized void markStart(){
        lastStartTime = System.currentTimeMillis();
    }
    public synchronized void recordAndCheck() throws SystemException {
        long end = System.currentTimeMillis();
        // If markStart was never called, lastStartTime is 0, so the duration is the full clock
        // value and counts as slow.
        long duration = end - lastStartTime;
        recordDuration(duration);
        checkForLoop();
    }
}
