/*
 * Callback a PeriodicThread invokes on each tick, passing itself as the argument.
 */
package com.pelvaro.hdx.client.util;

public interface TickListener{
    public void tick(PeriodicThread thread);
}
