package com.pelvaro.client.Receiver.util;

/**
 * A named context that reports whether its work is idle.
 */
public interface IdlingResourceCtx {
    /**
     * Returns it's unique name
     */
    public String  getName();


    /**
     * Returns idle status
     * @return true if idle
     */
    public boolean isIdleNow();

}
