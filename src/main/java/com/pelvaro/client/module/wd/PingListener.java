package com.pelvaro.client.module.wd;

/**
 * Told when the host answers a ping.
 */
public interface PingListener
{
    void pingReceived();

    /**
     * @param wd the winstation driver whose ping was answered
     */
    void pingReceived(WinstationDriver wd);
}
