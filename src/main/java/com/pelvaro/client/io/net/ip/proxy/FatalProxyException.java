package com.pelvaro.client.io.net.ip.proxy;

import com.pelvaro.client.util.FatalError;

/**
 * This exception is different from <code>ProxyException</code> in that it implements FatalError.
 *
 */
public class FatalProxyException extends ProxyException implements FatalError {

    /**
     * Both arguments go unchanged to ProxyException, so the overview key is looked up in the
     * localized bundle when the message is built.
     */
    public FatalProxyException(String proxyName, String overviewKey) {
        super(proxyName, overviewKey);
    }

}
