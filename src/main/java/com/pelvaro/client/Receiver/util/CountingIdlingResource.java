/*
 * Keeps a thread-safe count of pending work for IdlingResourceCtx: acquire adds one, release
 * removes one, and isIdleNow is true only while the count is zero.
 */
package com.pelvaro.client.Receiver.util;

import java.util.concurrent.atomic.AtomicInteger;

public class CountingIdlingResource implements IdlingResourceCtx {
    private final String name;
    private final AtomicInteger counter = new AtomicInteger(0);


    public CountingIdlingResource(String name) {
        this.name = name;
    }

    public void release() {
        // A release with no matching acquire takes the count below zero and throws
        // IllegalArgumentException.
        if (counter.decrementAndGet() < 0)
            throw new IllegalArgumentException("Counter has been corrupted!");
    }

    public void acquire() {
        counter.getAndIncrement();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isIdleNow() {
        return (counter.get()==0);
    }
}
