package com.pelvaro.auth.impl;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

/**
 * Supplies the HTTP client and the HTTP context used to execute a request.
 */
public interface HttpRequestHandler2 {
    /**
     * Returns the client that will execute the given request.
     */
    ProxyAwareHttpClient getClient(HttpRequestBase request);

    /**
     * Builds the per-request HTTP context; the result may be null.
     */
    HttpContext createContext(HttpRequestBase request);
}
