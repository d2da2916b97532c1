package com.pelvaro.client.httputilities;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Hands the response to another handler and then consumes what is left of the entity, so the
 * connection goes back to the client even when that handler throws.
 */
public class SafeResponseHandler<T> implements ResponseHandler<T>
{
	private final ResponseHandler<T> m_handler;

	public SafeResponseHandler(ResponseHandler<T> handler)
	{
		m_handler = handler;
	}

	@Override
	public T handleResponse(HttpResponse response) throws ClientProtocolException, IOException
	{
		try
		{
			return m_handler.handleResponse(response);
		}
		finally
		{
			EntityUtils.consume(response.getEntity());
		}
	}
}
