package com.pelvaro.vpn.http;

/**
 * Receives the body of a response, piece by piece, as it is read.
 */
public interface EventHandler
{
    void data(byte[] data, int len);
}
