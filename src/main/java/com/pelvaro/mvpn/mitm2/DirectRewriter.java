package com.pelvaro.mvpn.mitm2;

import gateway.ProxySession;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

/**
 * The rewriter of connections that go straight to the host: the request leaves as the client sent it.
 */
public class DirectRewriter implements RequestRewriter {
    @Override
    public HttpRequest rewrite(HttpRequest oldRequest, String protocol, String host, String port, ProxySession proxySession,
                               HttpContext localContext) {
        localContext.setAttribute("UrlRewritten", false);
        return oldRequest;
    }
}
