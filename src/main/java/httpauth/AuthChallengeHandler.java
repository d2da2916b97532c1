/*
 * Contract for handling HTTP authentication challenges from a host: it tells whether a response
 * asks for authentication, parses the response's challenges into a map, picks an ordered queue of
 * schemes to try from such a map, and is told whether a scheme succeeded or failed.
 */
package httpauth;

import java.util.Map;
import java.util.Queue;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScheme;
import org.apache.http.protocol.HttpContext;

public interface AuthChallengeHandler {
    void authSucceeded(HttpHost httpHost, AuthScheme authScheme, HttpContext httpContext);

    void authFailed(HttpHost httpHost, AuthScheme authScheme, HttpContext httpContext);

    Map getChallenges(HttpHost httpHost, HttpResponse httpResponse, HttpContext httpContext);

    Queue selectSchemes(Map challenges, HttpHost httpHost, HttpResponse httpResponse, HttpContext httpContext);

    boolean isAuthenticationRequested(HttpHost httpHost, HttpResponse httpResponse, HttpContext httpContext);
}
