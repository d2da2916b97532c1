/*
 * Runs an HTTP request for a store as a retry loop. Each pass asks a LoopingAuthManRequest
 * delegate to prepare, then to build a fresh request, client and context, and sends the request
 * with tracing. The response or IOException goes back to the delegate, and the loop returns the
 * response once the delegate declines to retry.
 */
package com.pelvaro.auth.impl;

import citrix.auth.api.RequestExecutor;
import citrix.auth.api.ResponseSource;

import com.pelvaro.auth.exceptions.AuthManException;

import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

import trace.HttpTracer;

/**
 * Facilitate AuthMan support for request clients
 */

public class AuthManRequestImpl implements ResponseSource {

	/**
	 * Supplies every request, client and context, and makes the retry decision; execute keeps no
	 * other state between passes.
	 */
	private RequestExecutor delegate;

	public AuthManRequestImpl(HttpRequestBase request,InternalRequestParams store) throws AuthManException {
		AuthUtils.logDebugFormatted("AuthManRequestImpl created for store (%s) and URL '%s'",store.getStoreName(),request.getURI());
		delegate = new LoopingAuthManRequest(request,store);
	}

	@Override
	@SneakyThrows
	public HttpResponse execute() throws AuthManException {
		DurationLogger d = new DurationLogger("AuthManRequestImpl.execute");
		AuthUtils.logTrace("AuthManRequestImpl.execute starts");
		try {
			while(true) {
				delegate.prepare();
				HttpRequestBase request = delegate.createRequest();
				HttpClient httpClient = delegate.getHttpClient();
				HttpContext requestContext = delegate.createContext();
				// An IOException is captured instead of thrown so the delegate can weigh it; a
				// null response means the send failed.
				HttpResponse response = null; IOException exception = null;
				try {
					HttpTracer.traceRequest(request);
					response = httpClient.execute(request,requestContext);
					HttpTracer.traceResponse(request,response);
				} catch(IOException t) { exception = t; }
				// The only normal exit from the loop; if the delegate gives up after an
				// IOException, the returned response is null.
				if(delegate.shouldRetry(response,exception)==false) return response;
			}
		} catch(AuthManException aae) {
			throw aae;
		} catch(Throwable t) {
			// Anything other than an AuthManException is logged and rethrown unchanged;
			// SneakyThrows lets the Throwable pass the declared throws clause.
			AuthUtils.logDebugFormatted("AuthManRequestImpl.execute caught unexpected Throwable: %s",AuthUtils.describeThrowable(t));
			throw t;
		} finally {
			AuthUtils.logTrace("AuthManRequestImpl.execute finishes");
			d.logDuration();
		}
	}
}
