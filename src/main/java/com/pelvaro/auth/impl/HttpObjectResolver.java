/*
 * Supplies HTTP clients, contexts and trust managers for either a request about to be sent or a
 * plain URL, so callers can obtain the HTTP objects for a target without knowing how they are
 * cached.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

import javax.net.ssl.X509TrustManager;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

public interface HttpObjectResolver {
    ProxyAwareHttpClient getHttpClient(HttpRequestBase candidateRequest) throws AuthManException;
    ProxyAwareHttpClient getHttpClient(AMUrl url) throws AuthManException;

    HttpContext getHttpContext(HttpRequestBase candidateRequest) throws AuthManException;
    HttpContext getHttpContext(AMUrl url) throws AuthManException;

    X509TrustManager getTrustManager(AMUrl url) throws AuthManException;
}
