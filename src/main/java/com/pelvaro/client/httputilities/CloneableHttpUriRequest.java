/*
 * Wraps an HttpUriRequest and passes every request, header and parameter method straight through
 * to it, so changes made through the wrapper act on the wrapped request itself. The only added
 * behaviour is a public clone. It returns a copy of the innermost request as an HttpRequestBase,
 * not a new wrapper. If the wrapped object is an HttpRequestBase, its own clone is used. Otherwise
 * the wrapped object is cast to CloneableHttpUriRequest and cloned in turn, so a chain of wrappers
 * unwinds down to the request at its core.
 */
package com.pelvaro.client.httputilities;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.ProtocolVersion;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpParams;

public class CloneableHttpUriRequest implements HttpUriRequest, Cloneable
{
	/**
	 * The wrapped request holds all the state; the wrapper keeps nothing of its own, so two
	 * wrappers around one request share its headers, params and abort flag.
	 */
	private final HttpUriRequest m_innerRequest;
	
	public CloneableHttpUriRequest(HttpUriRequest request)
	{
		m_innerRequest = request;
	}
	
	@Override
	public HttpRequestBase clone() throws CloneNotSupportedException
	{
		// For a wrapped request that is neither an HttpRequestBase nor another
		// CloneableHttpUriRequest, the cast in the else branch throws ClassCastException instead
		// of CloneNotSupportedException.
		if(m_innerRequest instanceof HttpRequestBase)
			return (HttpRequestBase) ((HttpRequestBase)m_innerRequest).clone();
		else
			return ((CloneableHttpUriRequest)m_innerRequest).clone();
	}
	
	@Override
    public String getMethod()
    {
        return m_innerRequest.getMethod();
    }

    @Override
    public URI getURI()
    {
    	return m_innerRequest.getURI();
    }

	@Override
	public void abort() throws UnsupportedOperationException
	{
		// Aborting goes to the wrapped request, so the abort also affects any other holder of that
		// same request object.
		m_innerRequest.abort();		
	}

	@Override
	public boolean isAborted()
	{
		return m_innerRequest.isAborted();
	}

	@Override
	public RequestLine getRequestLine()
	{
		return m_innerRequest.getRequestLine();
	}

	@Override
	public ProtocolVersion getProtocolVersion()
	{
		return m_innerRequest.getProtocolVersion();
	}

	@Override
	public boolean containsHeader(String name)
	{
		return m_innerRequest.containsHeader(name);
	}

	@Override
	public Header[] getHeaders(String name)
	{
		return m_innerRequest.getHeaders(name);
	}

	@Override
	public Header getFirstHeader(String name)
	{
		return m_innerRequest.getFirstHeader(name);
	}

	@Override
	public Header getLastHeader(String name)
	{
		return m_innerRequest.getLastHeader(name);
	}

	@Override
	public Header[] getAllHeaders()
	{
		return m_innerRequest.getAllHeaders();
	}

	@Override
	public void addHeader(Header header)
	{
		m_innerRequest.addHeader(header);		
	}

	@Override
	public void addHeader(String name, String value)
	{
		m_innerRequest.addHeader(name, value);
	}

	@Override
	public void setHeader(Header header)
	{
		m_innerRequest.setHeader(header);
	}

	@Override
	public void setHeader(String name, String value)
	{
		m_innerRequest.setHeader(name, value);
	}

	@Override
	public void setHeaders(Header[] headers)
	{
		m_innerRequest.setHeaders(headers);		
	}

	@Override
	public void removeHeader(Header header)
	{
		m_innerRequest.removeHeader(header);
	}

	@Override
	public void removeHeaders(String name)
	{
		m_innerRequest.removeHeaders(name);		
	}

	@Override
	public HeaderIterator headerIterator()
	{
		return m_innerRequest.headerIterator();
	}

	@Override
	public HeaderIterator headerIterator(String name)
	{
		return m_innerRequest.headerIterator(name);
	}

	@Override
	public HttpParams getParams()
	{
		return m_innerRequest.getParams();
	}

	@Override
	public void setParams(HttpParams httpParams)
	{
		m_innerRequest.setParams(httpParams);		
	}

	
}
