package com.pelvaro.client.Receiver.util.autoconfig;

import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

/**
 * A record read from a configuration document that checks and completes itself after parsing; it
 * returns the record to keep, or null to drop it.
 */
public interface PostProcessable<T> {
    T postProcess(UtilityProvider utilityProvider, Logger logger);
}
