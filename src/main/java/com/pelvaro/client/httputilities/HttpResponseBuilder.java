/*
 * Fluent builder that collects an address and optional default scheme, default port, path suffix,
 * replacement path and redirect flag, then issues a GET on the client it was given. Each setter
 * only stores its value and returns this, so setters can be chained in any order before call().
 * call() passes the stored values to HttpClientHelper.addressToUri, wraps a URISyntaxException in
 * an IOException, sets redirect handling on the request's own params and executes it. Every call
 * builds a fresh HttpGet from the current fields. toString builds the same URI for display and
 * falls back to INVALID_URI_STRING when it cannot be formed.
 */
package com.pelvaro.client.httputilities;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;

public class HttpResponseBuilder implements Callable<HttpResponse>
{
    /**
     * Text that toString returns when the stored parts do not form a valid URI.
     */
    public static String INVALID_URI_STRING = "INVALID_URI";
    private final HttpClient m_httpClient; // connection and http parameters
    private String m_address;
    private String m_defaultScheme;
    /**
     * -1 marks that defaultPort was never called; it is passed to addressToUri as is.
     */
    private int m_defaultPort = -1; // undefined
    private String m_suffix;
    private String m_alternativePath;
    private boolean m_setAutoRedirect;

    public HttpResponseBuilder(HttpClient client)
    {
        m_httpClient = client;
    }
//-----------------------------------------------------------------------------------------------------------
    public HttpResponseBuilder setAddress(String address)
    {
        m_address = address;
        return this;
    }

//-----------------------------------------------------------------------------------------------------------
    public HttpResponseBuilder defaultScheme(String scheme)
    {
        m_defaultScheme = scheme;
        return this;
    }

//-----------------------------------------------------------------------------------------------------------
    public HttpResponseBuilder defaultPort(int port)
    {
        m_defaultPort = port;
        return this;
    }

//-----------------------------------------------------------------------------------------------------------
    public HttpResponseBuilder appendToPath(String suffix)
    {
        m_suffix = suffix;
        return this;
    }

//-----------------------------------------------------------------------------------------------------------
    public HttpResponseBuilder replacePath(String path)
    {
        m_alternativePath = path;
        return this;
    }

//-----------------------------------------------------------------------------------------------------------
    public HttpResponseBuilder enableAutoRedirect()
    {
        m_setAutoRedirect = true;
        return this;
    }

//-----------------------------------------------------------------------------------------------------------
    @Override
    public HttpResponse call() throws IOException
    {
        URI uri;
        try {
            // A URISyntaxException is wrapped so that call() throws only IOException, the same
            // checked type that execute throws.
            uri = HttpClientHelper.addressToUri(m_address, m_defaultScheme, m_defaultPort, m_suffix, m_alternativePath, m_suffix);
        } catch (URISyntaxException e)
        {
            throw new IOException(e);
        }

        HttpGet httpGet = new HttpGet(uri);
        // Set on this request's params, so the choice applies to this GET only; without
        // enableAutoRedirect the flag stays false.
        HttpClientParams.setRedirecting(httpGet.getParams(), m_setAutoRedirect);
        return m_httpClient.execute(httpGet);
    }

//-----------------------------------------------------------------------------------------------------------
    @Override
    public String toString()
    {
        String res;
        try {
            // Uses exactly the arguments call() uses, so the text shown matches the URI that
            // call() would request.
            res = HttpClientHelper.addressToUri(m_address, m_defaultScheme, m_defaultPort, m_suffix, m_alternativePath, m_suffix).toString();
        } catch (URISyntaxException e)
        {
            res = INVALID_URI_STRING;
        }
        return res;
    }

}
