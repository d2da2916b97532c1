package com.pelvaro.client.Receiver.util.autoconfig;

/**
 * A counter that tests wait on: busy while above zero.
 */
public interface CountableIdlingResource {
    void decrement();

    void increment();
}
