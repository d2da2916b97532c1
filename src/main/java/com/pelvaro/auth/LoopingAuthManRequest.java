package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

/** Interface to be implemented by classes which allow the as needed rebuilding of the elements required to
 *  authorize an Http request. This is appropriate for requests with intermediate stream loss (e.g. POST) or
 *  use of domain-auth classes supplying a series of authorized connections. **/

public interface LoopingAuthManRequest
{
	/** Optionally prepare the request associated with this object.
	 *
	 * @throws AuthManException
	 */
	void prepare() throws AuthManException;

	/** Retrieve an HttpContext that is need for the authorized request.
	 *
	 * @return the HttpContext, or null if none is needed
	 * @throws AuthManException
	 */
	HttpContext getHttpContext() throws AuthManException;

	/** Retrieve an HttpClient that is need for the authorized request.
	 *
	 * @return the HttpClient, or null if none is needed
	 * @throws AuthManException
	 */
	HttpClient getHttpClient() throws AuthManException;

	/** Retrieve an authorized HttpRequest.
	 *
	 * @return the new authorized request
	 */
	HttpRequestBase getAuthorizedRequest();

	/** Determine whether whether a new request should be made
	 *
	 * @param response the HttpResponse from the last attempt (may be null if there is no current valid Response)
	 * @param e The recent IOException, if any
	 * @return true if a new request should be proffered; false if not
	 * @throws AuthManException If the status indicates a problem, rather than
	 *    just re-authorization. For example, account lockout.
	 */
	boolean shouldRetryAfterResponse( HttpResponse response, IOException e ) throws AuthManException;
}
