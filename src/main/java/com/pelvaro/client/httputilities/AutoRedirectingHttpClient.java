/*
 * Wraps another HttpClient and follows 301 and 302 redirects itself for requests that ask for
 * redirect handling. execute reads the request's HANDLE_REDIRECTS parameter and switches it off,
 * so the inner client returns redirect responses untouched. It then loops: each Location is
 * resolved against the current URI and the request is rewrapped and resent until a non-redirect
 * response arrives or the limit is hit. Only the single-request execute and its response-handler
 * variant work; other overloads throw RuntimeException.
 */
package com.pelvaro.client.httputilities;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class AutoRedirectingHttpClient implements HttpClient
{
	/**
	 * Checked after incrementing, so the fifth redirect response throws: at most four redirects
	 * are followed and at most five requests sent.
	 */
	private static final int MAX_REDIRECTS = 5;
	private final HttpClient m_innerHttpClient;
	
	public AutoRedirectingHttpClient(HttpClient httpClient)
	{
		m_innerHttpClient = httpClient;
	}
	
	@Override
	public HttpParams getParams()
	{
		return m_innerHttpClient.getParams();
	}

	@Override
	public ClientConnectionManager getConnectionManager()
	{
		return m_innerHttpClient.getConnectionManager();
	}

	@Override
	public HttpResponse execute(HttpUriRequest httpUriRequest) throws IOException, ClientProtocolException
	{
		HttpUriRequest request = httpUriRequest;
		
		HttpParams params = request.getParams();
        // Defaults to false when unset, and then the first response is returned as is, redirects
        // included.
        boolean bRedirectFlag = params.getBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
		// Switched off on the request so the inner client does not follow redirects as well.
		request.setParams(params.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false));
		int redirectCount = 0;
		
		while(true)
		{
			HttpResponse response = m_innerHttpClient.execute(request);
			
			if(!bRedirectFlag)
				return response;
		
			switch(response.getStatusLine().getStatusCode())
			{
				// Only 301 and 302 are followed; every other status, including other 3xx codes,
				// goes back to the caller.
				case HttpStatus.SC_MOVED_PERMANENTLY:
				case HttpStatus.SC_MOVED_TEMPORARILY:
					
					redirectCount ++;
					try
					{
						if(redirectCount >= MAX_REDIRECTS)
						{
							throw new IOException("Redirection reach max count.");
						}

						Header locationHeader = response.getFirstHeader("Location");
						if(locationHeader == null)
							throw new IOException("Invalid redirection location. Location header null.");

						String newLocation = locationHeader.getValue();
						if(newLocation == null)
							throw new IOException("Invalid redirection location,location is null");
						
						// After a redirect the current request is the wrapper, so chained relative
						// locations build on the latest hop's URI.
						URI uri = locationToURI(request.getURI(), newLocation);

						request = wrapHttpUriRequestWithNewUri(request, uri);
					}
					finally
					{
						// Runs whether the next request was built or an IOException was thrown, so
						// the redirect response's body is consumed before moving on.
						HttpEntity entity = response.getEntity();
						if(entity != null)
							entity.consumeContent();
					}
					
					break;
				default:
					return response;
			}
		}
	}
	

	@Override
	public HttpResponse execute(HttpUriRequest httpUriRequest,
			HttpContext httpContext) throws IOException,
			ClientProtocolException {
		throw new RuntimeException("Logic error: attempt to execute request in non default context or target");
	}

	@Override
	public HttpResponse execute(HttpHost httpHost, HttpRequest httpRequest)
			throws IOException, ClientProtocolException {
		throw new RuntimeException("Logic error: attempt to execute request in non default context or target");
	}

	@Override
	public HttpResponse execute(HttpHost httpHost, HttpRequest httpRequest,
			HttpContext httpContext) throws IOException,
			ClientProtocolException {
		throw new RuntimeException("Logic error: attempt to execute request in non default context or target");
	}

	@Override
	public <T> T execute(HttpUriRequest httpUriRequest,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		// Redirects are followed before the handler sees the final response.
		return responseHandler.handleResponse(execute(httpUriRequest));
	}

	@Override
	public <T> T execute(HttpUriRequest httpUriRequest,
			ResponseHandler<? extends T> responseHandler,
			HttpContext httpContext) throws IOException,
			ClientProtocolException {
		throw new RuntimeException("Logic error: attempt to execute request in non default context or target");
	}

	@Override
	public <T> T execute(HttpHost httpHost, HttpRequest httpRequest,
			ResponseHandler<? extends T> responseHandler) throws IOException,
			ClientProtocolException {
		throw new RuntimeException("Logic error: attempt to execute request in non default context or target");
	}

	@Override
	public <T> T execute(HttpHost httpHost, HttpRequest httpRequest,
			ResponseHandler<? extends T> responseHandler, HttpContext httpContext)
			throws IOException, ClientProtocolException {
		throw new RuntimeException("Logic error: attempt to execute request in non default context or target");
	}
	
	/**
	 * A location starting with "/" is prefixed with the host, e.g. host h and "/login" give
	 * "h/login"; one starting with "." gets the host and a slash, so "./next" gives "h/./next".
	 * Other text is used unchanged. The result goes to addressToUri with the original scheme and
	 * port.
	 */
	private static URI locationToURI(URI uri, String newLocation) throws MalformedURLException, IOException
	{
		// Relative locations are resolved against the host of the original request
		if (newLocation.startsWith("/"))
			newLocation = uri.getHost() + newLocation;
		else if (newLocation.startsWith("."))
			newLocation = uri.getHost() +"/" + newLocation;

		try 
		{
			return HttpClientHelper.addressToUri(newLocation, uri.getScheme(), uri.getPort(), null, null, null);
		} 
		catch (URISyntaxException e) 
		{
			// A location that cannot become a URI turns into an IOException naming both the
			// location and the request URI.
			e.printStackTrace();
			throw new IOException("Invalid redirection location " + newLocation + " in response to " + uri,e);
		}
	}
	
	/**
	 * Each hop wraps the previous request, so wrappers nest after several redirects. getURI
	 * reports the new URI, and clone takes the superclass clone and sets the new URI on it, which
	 * is how AuthManHttpClient obtains a sendable request.
	 */
	private static CloneableHttpUriRequest wrapHttpUriRequestWithNewUri(HttpUriRequest httpUriRequest, final URI uri)
	{
		return new CloneableHttpUriRequest(httpUriRequest)
		{
			@Override
			public HttpRequestBase clone() throws CloneNotSupportedException
			{
				HttpRequestBase httpRequestBase = super.clone();
				
				httpRequestBase.setURI(uri);
				
				return httpRequestBase;
			}

			@Override
			public URI getURI() {
				return uri;
			}
		};
	}
}
