package com.pelvaro.client.Receiver.util.autoconfig.external;

import com.pelvaro.client.Receiver.util.CountingIdlingResource;
import com.pelvaro.client.Receiver.util.autoconfig.CountableIdlingResource;

/**
 * Wraps Idling Resource to allow automation tests to correctly wait untill idle state is unblocked
 */
public class IdlingResourceWrapper implements CountableIdlingResource {
    /**
     * May be null, in which case increment and decrement do nothing.
     */
    private final CountingIdlingResource idlingResource;

    public IdlingResourceWrapper(CountingIdlingResource idlingResource) {
        this.idlingResource = idlingResource;
    }

    /**
     * Decrements Idling resource semaphore so the idle state becomes available
     */
    @Override
    public void decrement() {
        if (idlingResource != null) {
            idlingResource.release();
        }
    }

    /**
     * Increments Idling resource semaphore so the idle state is blocked
     */
    @Override
    public void increment() {
        if (idlingResource != null) {
            idlingResource.acquire();
        }
    }
}
