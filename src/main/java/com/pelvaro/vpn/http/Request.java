package com.pelvaro.vpn.http;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpHost;

/**
 * One HTTP request to a gateway: method, path, headers and an optional body; the event handler, if
 * any, is given the response body.
 */
public class Request
{
    final String mMethod;
    final HttpHost mHost;
    final HttpHost mProxyHost;
    final String mPath;
    final InputStream mBodyProvider;
    final int mBodyLength;
    final EventHandler mEventHandler;
    final Map<String, String> mHeaders;

    public Request(String method, HttpHost host, HttpHost proxyHost, String path, InputStream bodyProvider,
                   int bodyLength, EventHandler eventHandler, Map<String, String> headers)
    {
        mMethod = method;
        mHost = host;
        mProxyHost = proxyHost;
        mPath = path;
        mBodyProvider = bodyProvider;
        mBodyLength = bodyLength;
        mEventHandler = eventHandler;
        mHeaders = headers;
    }

    public HttpHost getHost()
    {
        return mHost;
    }
}
