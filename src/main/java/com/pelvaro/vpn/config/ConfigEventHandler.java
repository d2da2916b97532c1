/*
 * Accumulates each response body piece in memory as it arrives; getContent returns all bytes
 * received so far, and both methods share one lock.
 */
package com.pelvaro.vpn.config;

import com.pelvaro.vpn.http.EventHandler;

import java.io.ByteArrayOutputStream;

/**
 * Collects the body of the gateway's "/cfg" response.
 */
public class ConfigEventHandler implements EventHandler
{
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();

    @Override
    public synchronized void data(byte[] data, int len)
    {
        content.write(data, 0, len);
    }

    public synchronized byte[] getContent()
    {
        return content.toByteArray();
    }
}
