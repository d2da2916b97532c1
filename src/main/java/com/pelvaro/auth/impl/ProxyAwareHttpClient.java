package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;

import java.io.IOException;

import javax.net.ssl.KeyManager;

import lombok.SneakyThrows;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * An HTTP client wrapper that detects proxy errors in responses.
 */

public class ProxyAwareHttpClient implements HttpClient {
    private final HttpClient client;
    private final KeyManager keyManager;
    
    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        return client.execute(request, context);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
        return client.execute(target, request);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        return client.execute(target, request, context);
    }

    @Override
    public Object execute(HttpUriRequest request, ResponseHandler handler) throws IOException {
        return client.execute(request, handler);
    }

    @Override
    public Object execute(HttpUriRequest request, ResponseHandler handler, HttpContext context) throws IOException {
        return client.execute(request, handler, context);
    }

    @Override
    public Object execute(HttpHost target, HttpRequest request, ResponseHandler handler) throws IOException {
        return client.execute(target, request, handler);
    }

    @Override
    public Object execute(HttpHost target, HttpRequest request, ResponseHandler handler, HttpContext context) throws IOException {
        return client.execute(target, request, handler, context);
    }

    public ProxyAwareHttpClient(HttpClient client, KeyManager keyManager) {
        this.client = client;
        this.keyManager = keyManager;
    }

    /**
     * Execute a request in client context, returning the resulting response if Gateway proxied 
     * it successfully. Any form of error causes an exception to be thrown 
     */
    public static HttpResponse executeRequest(HttpRequestHandler2 requestHandler, HttpRequestBase request, String errReason) throws AuthManException {
        // The handler supplies both the client and the context for this request, so proxy error
        // detection always applies.
        ProxyAwareHttpClient client = requestHandler.getClient(request);
        HttpContext context = requestHandler.createContext(request);
        return client.executeDetectingProxyError(request, context, errReason);
    }

    /**
     * Execute a request in client context, returning the resulting response if Gateway proxied 
     * it successfully. Any form of error causes an exception to be thrown 
     */
    @SneakyThrows
    public HttpResponse executeDetectingProxyError(HttpRequestBase request, HttpContext context, String errReason) {
        HttpResponse response = null;
        try {
            response = execute(request, context);
        } catch (IOException ex) {
            // We've got no response, so no response to consume.
            AuthUtils.logDebugFormatted("HttpClientWrapper executeRequest caught %s", ex);
            // A key manager means client certificate authentication was in use, which is passed on
            // to the network error.
            boolean authReqd = (getKeyManager() != null);
            throw AuthManException.networkIOError(ex, authReqd, errReason); 
        }
        int responseCode = response.getStatusLine().getStatusCode();
        // A proxy error status turns into an exception, so callers only get responses the gateway
        // passed on.
        if (HttpUtils.isProxyErrorStatus(responseCode)) {
            AuthUtils.logTrace("HttpClientWrapper executeRequest detected proxy error.");
            // We got a response, so we need to consume it for the object to be cleaned up.
            HttpUtils.consumeEntity(response);
            throw AuthManException.httpProxyError(request, responseCode);
        } else {
            // It's ok, it's yours
            return response;
        }
    }

    public KeyManager getKeyManager() {
        return keyManager;
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return client.getConnectionManager();
    }

    @Override
    public HttpParams getParams() {
        return client.getParams();
    }
}
