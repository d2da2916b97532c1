/*
 * ProxyException subtype thrown when authentication gives up, carrying an error key and an
 * overview key.
 */
package com.pelvaro.hdx.client.io.net.ip.proxy;

import com.pelvaro.hdx.client.util.Marker;

class FatalProxyException extends ProxyException implements Marker
{
    public FatalProxyException(final String key_TunnelError, final String key)
    {
        super(key_TunnelError, key);
    }
}
