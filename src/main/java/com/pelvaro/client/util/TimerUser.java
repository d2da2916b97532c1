/*
 * Callback run on the Timer's own thread on each tick.
 */
package com.pelvaro.client.util;

public interface TimerUser {
    void tick(Timer t);
}
