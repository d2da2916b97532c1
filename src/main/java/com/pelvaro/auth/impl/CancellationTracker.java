package com.pelvaro.auth.impl;

import citrix.auth.api.CancellationToken;

/**
 * This helper class exists to track cancellations reported through tokens.
 * 
 * Basically, this class manages a series of tokens that it passes down to composite actions.
 * Those actions pass their cancellation tokens down to the running actions which they may be
 * composed from.  The result is a tree of cancellation tokens tied to the originating token.
 * When the originating token is cancelled, the CancellationTracker can trip all of these
 * when its own cancel() method is called.  The implementation relies on the fact that the
 * CancellationToken has a single method isCancelled() to avoid having to have nodes within
 * the tree of possibilities.
 */
public class CancellationTracker {
    
    /**
     * MIN_VALUE means no token can be older than a reset until reset() is first called.
     */
    private long lastCancelTime = Long.MIN_VALUE;
    private Object lock = new Object();
    private boolean cancelled = false;

    //  --------------------- PUBLIC METHODS -----------------------

    /**
     * This method accepts an outer cancellation token provided by an application
     * and returns a 'tracked' token. The tracked token will be cancelled either
     * if the original token becomes cancelled, or if this class ever calls its
     * cancel() method.
     * @param delegate the original cancellation signal to be tracked
     * @return a substitute token
     */
    public CancellationToken wrapSignal(CancellationToken delegate) {
        return new TrackedSignal(delegate);
    }

    /**
     * Resets the tracker to an un-cancelled state.
     */
    public void reset() {
        // reset() cancels every token created before this instant and clears the sticky flag. Only
        // tokens wrapped afterwards start out uncancelled.
        synchronized (lock) {
            lastCancelTime = System.nanoTime();
            cancelled = false;
        }
    }

    /**
     * Cancels the cancellation tracker, causing all 'children' to be cancelled
     */
    public void cancel() {
        // While the flag is set, every token reports cancelled, whenever it was made, until
        // reset() is called.
        synchronized (lock) {
            cancelled = true;
        }
    }

    //  -------------------- INTERNAL CLASSES -----------------------
    /**
     * This internal class represents the calling-code token, whilst monitoring the original
     * 'outer' token that was passed in when it was created. We need to do this since the methods
     * that use these tokens may call other actions and pass the same cancellation token into all
     * of them, so we have to get 'chained-efficiency' across cancellation. When an outer-user cancels
     * the outer-token, that triggers the needed inner-cancellation.
     */
    private class TrackedSignal implements CancellationToken {

        final CancellationToken delegate;
        final long createdAt;

        TrackedSignal(CancellationToken delegate) {
            this.delegate = delegate;
            this.createdAt = System.nanoTime();
        }

        @Override
        public boolean isCancelled() {
            synchronized (lock) {

                // Cancelled if cancelled by external caller or cancelled internally specifically

                if (delegate != null && delegate.isCancelled()) {
                    return true;
                }
                // Cancelled if cancelled since this token was created
                // or if the lastCancelTime() is larger than our creation time.

                return cancelled || createdAt < lastCancelTime;
            }
        }
    }
}
