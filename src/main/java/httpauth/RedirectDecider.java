/*
 * Decides whether a response to a request calls for a redirect and, if so, builds the follow-up
 * request from the request, response and context.
 */
package httpauth;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public interface RedirectDecider {
    HttpUriRequest getRedirect(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext);

    boolean isRedirectRequested(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext);
}
