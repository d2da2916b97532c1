/*
 * Builds HTTP clients and contexts for requests to a gateway, on behalf of one store. For each
 * request it wraps the request URI in an AMUrl. It then looks up the store's certificate validator
 * and builds a client-certificate key manager for that URL from the store config. Both are passed
 * to the shared components to create the client or context. The only state kept is the store id
 * and the components, so each call repeats the validator lookup and builds a new key manager.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.SystemException;

import citrix.auth.api.CertificateValidator;
import citrix.auth.api.ClientCertRequest2;

import javax.net.ssl.KeyManager;

import lombok.SneakyThrows;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP client provider for gateway requests
 */
public class GatewayHttpProvider implements HttpRequestHandler2
{
    private final String storeId;
    private final AuthManComponents context;

    public GatewayHttpProvider(AuthManComponents context, String storeId)
    {
        this.context = context;
        this.storeId = storeId;
    }
    
    private KeyManager createKeyManager(AMUrl url)
    {
        ClientCertRequest2 request = new ClientCertRequest2(storeId, false, url.getUrl(), null, null);
        KeyManager km = context.getConfig().createKeyManager(request);
        return km;
    }

    private CertificateValidator getCertificateValidator() throws SystemException
    {
        return context.getConfig().getCertificateCallback(storeId);
    }

    /**
     * SneakyThrows lets the SystemException from createHttpClient escape through this interface
     * method, which does not declare it.
     */
    @SneakyThrows
    @Override 
    public ProxyAwareHttpClient getClient(HttpRequestBase request)
    {
        return createHttpClient(new AMUrl(request.getURI()));
    }

    @SneakyThrows
    @Override public HttpContext createContext(HttpRequestBase request)
    {
        return createHttpContext(new AMUrl(request.getURI()));
    }

    public ProxyAwareHttpClient createHttpClient(AMUrl url) throws SystemException
    {
        return context.createHttpClient(url, getCertificateValidator(), createKeyManager(url),true);
    }

    public HttpContext createHttpContext(AMUrl url) throws SystemException
    {
        return context.createHttpContext(url, getCertificateValidator(), createKeyManager(url));
    }
}
