package com.pelvaro.client.io.net.ip;

import com.pelvaro.client.gui.CGPReconnectNotifier;
import com.pelvaro.client.io.net.ip.proxy.CGPProxy;

/**
 * Callback sequence for a connection attempt: init, one or more attempts, then success or failure,
 * plus reliability and SSL notices.
 */
public interface ConnectionStartupListener
{

    /**
     * User notification that this connection is about to start its connection
     * process.
     *
     * @param host The host we'll be connecting to.
     */
    void connectInit(String host);

    /** User notification that the current connection attempt failed. */
    void connectFailed();

    /**
     * User notification that a connection to a gateway has been established
     * and an attempt to connect via that gateway is starting.
     *
     * @param gateway The description of the gateway we've connected to
     */
    void connectAttempt(String gateway);

    /** User notification that connection attempt completed successfully */
    void connectSuccess();

    /**
     * Notification that the connection is now using reliability
     * @param proxy The reliability proxy to notify
     */
    void reliabilitySet(CGPProxy proxy);

    /**
     * Notification that the connection is now using SSL with the given overhead.
     */
    void sslOverheadSet(int overhead);

    /**
     * Provides a {@link CGPReconnectNotifier} implementation to the notifier.
     * @return Instance of the notifier.
     */
    CGPReconnectNotifier getCgpReconnectNotifier();
}
