package com.pelvaro.client.module.wd;

/**
 * A virtual driver that offers a zero-latency (local echo) mode, switched by the winstation driver
 * as the link latency crosses its thresholds.
 */
public interface AbstractZLDriver
{
    void setZLMode(boolean zlMode);

    void setMouseFeedback(boolean mouseFeedback);
}
