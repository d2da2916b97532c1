package com.pelvaro.client.module.wd;

/**
 * An item of the winstation driver's write queue. High-priority items are sent before the others.
 */
public abstract class VirtualQueueItem
{
    boolean highPriority;
}
