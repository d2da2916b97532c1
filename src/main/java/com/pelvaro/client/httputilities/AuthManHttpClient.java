/*
 * Adapts AuthMan to the HttpClient interface for one call shape only: execute with a bare
 * HttpUriRequest. That request is sent to AuthMan tagged with the fixed null store ID and run
 * through the returned ResponseSource. Every other execute overload, getParams and
 * getConnectionManager throw RuntimeException. Callers that need contexts, targets, response
 * handlers or client parameters therefore cannot use this client.
 */
package com.pelvaro.client.httputilities;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.exceptions.AuthManException;

import citrix.auth.api.RequestParams;
import citrix.auth.api.ResponseSource;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class AuthManHttpClient implements HttpClient 
{
	private static final String ErrMessage = "Logic error: attempt to execute request in non default context or target";

	private final AuthMan m_authMan;
	
	public AuthManHttpClient(AuthMan authMan)
	{
		m_authMan = authMan;
	}
	
	@Override
	public HttpParams getParams() 
	{
		throw new RuntimeException("Authman:getparams- Authman is only used as a pass through");
	}

	@Override
	public ClientConnectionManager getConnectionManager() 
	{
		throw new RuntimeException("Authman:getConnectionManager- Authman is only used as a pass through");
	}

	@Override
	public HttpResponse execute(HttpUriRequest httpUriRequest)
			throws IOException, ClientProtocolException 
	{
		HttpRequestBase httpRequestBase;
		
		// AuthMan takes an HttpRequestBase, so a request of another type must be a
		// CloneableHttpUriRequest whose clone supplies one; anything else fails the cast with
		// ClassCastException. The redirect wrappers made by AutoRedirectingHttpClient take this
		// path, and their clone carries the redirected URI.
		if(httpUriRequest instanceof HttpRequestBase)
		{
			httpRequestBase = (HttpRequestBase)httpUriRequest;
		}
		else
		{
			try {
				httpRequestBase = ((CloneableHttpUriRequest)httpUriRequest).clone();
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException("Logic error: Unable to clone request", e);
			}
		}
		
		RequestParams requestParams = new RequestParams();
		// Every request goes to the fixed null store.
		requestParams.setServiceId(AuthmanClientDependencies.NULL_STORE_ID);
		
		try {
			ResponseSource request = m_authMan.executeRequest(httpRequestBase, requestParams);
			return request.execute();
		} catch (AuthManException e) {
			// AuthMan failures leave as IOException: an IOException cause is rethrown unchanged so
			// callers see the original error, and any other failure is wrapped with the
			// AuthManException as its cause.
			Throwable cause = e.getCause();
			if(cause instanceof IOException)
				throw (IOException)cause;
			
			throw new IOException(e);
		}
	}

	@Override
	public HttpResponse execute(HttpUriRequest httpUriRequest,
			HttpContext httpContext) throws IOException, ClientProtocolException 
	{
		// Calls carrying a context or an explicit target are rejected at once instead of silently
		// ignoring those arguments.
		throw new RuntimeException(ErrMessage);
	}

	@Override
	public HttpResponse execute(HttpHost httpHost, HttpRequest httpRequest)
			throws IOException, ClientProtocolException 
	{
		throw new RuntimeException(ErrMessage);
	}

	@Override
	public HttpResponse execute(HttpHost httpHost, HttpRequest httpRequest,
			HttpContext httpContext) throws IOException, ClientProtocolException 
	{
		throw new RuntimeException(ErrMessage);
	}

	@Override
	public <T> T execute(HttpUriRequest httpUriRequest,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException 
	{
		throw new RuntimeException(ErrMessage);
	}

	@Override
	public <T> T execute(HttpUriRequest httpUriRequest,
			ResponseHandler<? extends T> responseHandler,
			HttpContext httpContext) throws IOException,
			ClientProtocolException
	{
		throw new RuntimeException(ErrMessage);
	}

	@Override
	public <T> T execute(HttpHost httpHost, HttpRequest httpRequest,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException
	{
		throw new RuntimeException(ErrMessage);
	}

	@Override
	public <T> T execute(HttpHost httpHost, HttpRequest httpRequest,
			ResponseHandler<? extends T> responseHandler, HttpContext httpContext)
			throws IOException, ClientProtocolException 
	{
		throw new RuntimeException(ErrMessage);
	}
}
