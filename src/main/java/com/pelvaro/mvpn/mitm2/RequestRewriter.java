/*
 * Contract for turning a client request for a protocol, host and port into the request to forward,
 * using the proxy session.
 */
package com.pelvaro.mvpn.mitm2;

import gateway.ProxySession;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

public interface RequestRewriter {
    HttpRequest rewrite(HttpRequest oldRequest, String protocol, String host, String port, ProxySession proxySession,
                        HttpContext localContext);
}
