/*
 * Adds cookies to outgoing requests by merging the cookies already written in the request's Cookie
 * headers with stored cookies that match the request's origin, then rewriting the Cookie headers
 * through the active cookie spec. process reads the cookie store, spec registry, target host and
 * connection from the HTTP context, where the client places them before request interceptors run.
 * Cookies named in the request headers win over stored cookies of the same name, compared without
 * case. At the end the chosen spec and origin are put back into the context for later response
 * handling.
 */
package http.client;

import android.text.TextUtils;

import com.pelvaro.client.Receiver.util.AppLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.ProtocolException;
import org.apache.http.RequestLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecRegistry;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpContext;

 class CookieInterceptor implements HttpRequestInterceptor {

    public CookieInterceptor() {
    }

    /**
     * Returns an empty list for null or empty headers; each header value is split on ";" and every
     * "name=value" part with a non-empty name and value becomes a cookie with both sides trimmed,
     * e.g. "a=1; b=; c" yields only a=1, since " b=" has an empty value and " c" has no "=".
     */
    private static List parseCookies(final Header[] cookiesArr) {
        ArrayList cookies = new ArrayList();
        if (cookiesArr != null) {
            for (Header cookieHeader : cookiesArr) {
                String headerValue = cookieHeader.getValue();
                if (!TextUtils.isEmpty(headerValue)) {
                    //Cookie value could be a list of 'key - value' pairs split by ";"
                    final String[] cookiesPair = headerValue.split(";");
                    if (cookiesPair != null && cookiesPair.length > 0) {
                        //separate the key-value pairs
                        for (String pair : cookiesPair) {
                            // The limit of 2 keeps any further "=" in the value, so "t=x=y" gives
                            // name "t" and value "x=y".
                            final String[] keyvalue = pair.split("=", 2);
                            if (keyvalue != null && keyvalue.length == 2) {
                                final String name = keyvalue[0];
                                final String value = keyvalue[1];
                                //Add to the list if key, and values are not empty.
                                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                                    cookies.add(new BasicClientCookie(name.trim(), value.trim()));
                                }
                            }
                        }
                    }
                }
            }
        }
        return cookies;
    }

    /**
     * Matching is by name only, ignoring case, domain and path, so a stored "SID" counts as
     * present when the header holds "sid".
     */
    private static boolean containsCookie(List cookies, Cookie cookie) {
        for (Cookie c : (List<Cookie>) cookies) {
            if (c.getName().equalsIgnoreCase(cookie.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException {

        if (request == null) {
            throw new HttpException("HTTP request may not be null");
        }

        if (context == null) {
            throw new HttpException("HTTP context may not be null");
        }

        final RequestLine reqline = request.getRequestLine();

        // CONNECT requests only open a tunnel, so no cookies are attached to them.
        if (reqline.getMethod().equalsIgnoreCase("CONNECT")) {
            return;
        }

        // Obtain cookie store
        CookieStore cookieStore = (CookieStore) context.getAttribute(
                "http.cookie-store");
        // A missing store or registry only logs and returns, leaving the request's headers as they
        // were, while a missing host or connection below is an error.
        if (cookieStore == null) {
            AppLogger.warn("CookieIncptor", "Cookie store not available in HTTP context");
            return;
        }

        // Obtain cookie spec registry
        CookieSpecRegistry registry = (CookieSpecRegistry) context.getAttribute(
                "http.cookiespec-registry");
        if (registry == null) {
            AppLogger.warn("CookieIncptor", "CookieSpec registry not available in HTTP context");
            return;
        }

        // Obtain the target host (required)
        HttpHost targetHost = (HttpHost) context.getAttribute(
                "http.target_host");
        if (targetHost == null) {
            throw new HttpException("Target Host not specified in HTTP context");
        }

        // Obtain the client connection (required)
        ManagedClientConnection conn = (ManagedClientConnection) context.getAttribute(
                "http.connection");
        if (conn == null) {
            throw new HttpException("Client connection not specified in HTTP context");
        }

        // Obtain cookie policy
        String policy = HttpClientParams.getCookiePolicy(request.getParams());

        // Obtain the request URI
        URI requestURI;
        // URI-carrying requests give their URI directly; otherwise the request line's URI is
        // parsed, and bad syntax becomes a ProtocolException.
        if (request instanceof HttpUriRequest) {
            requestURI = ((HttpUriRequest) request).getURI();
        } else {
            try {
                requestURI = new URI(request.getRequestLine().getUri());
            } catch (URISyntaxException uriex) {
                throw new ProtocolException("Invalid request URI: " +
                        request.getRequestLine().getUri(), uriex);
            }
        }
        String hostName = targetHost.getHostName();
        int port = targetHost.getPort();
        if (port < 0) {
            port = conn.getRemotePort();
        }
        // The spec matches stored cookies against this host, port, path and secure flag, so a
        // secure-only cookie is left out on a plain connection.
        CookieOrigin cookieOrigin = new CookieOrigin(hostName, port,
                requestURI.getPath(), conn.isSecure());

        // Get an instance of the selected cookie policy
        CookieSpec cookieSpec = registry.getCookieSpec(policy,
                request.getParams());

        // Get all cookies available in the HTTP state
        List<Cookie> availableCookies = new ArrayList<Cookie>(cookieStore.getCookies());
        // Get all cookies available in the request 'Cookie' header
        List<Cookie> requestCookies = new ArrayList<>(parseCookies(request.getHeaders("Cookie")));
        // The parsed header cookies are re-emitted below together with the stored ones; keeping
        // the old headers would send them twice.
        request.removeHeaders("Cookie");

        //Add matching stored cookies whose names are not already in the request.
        for (Cookie cookie : availableCookies) {
            // Stored cookies are added only when they match the origin and no request cookie
            // already has their name.
            if (!cookieSpec.match(cookie, cookieOrigin)) {
                continue;
            }
            if (!containsCookie(requestCookies, cookie)) {
                requestCookies.add(cookie);
            }
        }

        // Generate Cookie request headers
        if (!requestCookies.isEmpty()) {
            // The spec decides how the merged list is formatted into one or more Cookie headers.
            for (Header header : cookieSpec.formatCookies(requestCookies)) {
                request.addHeader(header);
            }
        }

        // Optionally, add the version attribute in the request
        int ver = cookieSpec.getVersion();
        // A version header is added only when the spec's version is above zero and at least one
        // cookie carries a different version, and only if the spec supplies such a header.
        if (ver > 0) {
            boolean needVersionHeader = false;
            for (Cookie cookie : requestCookies) {
                if (ver != cookie.getVersion()) {
                    needVersionHeader = true;
                }
            }
            if (needVersionHeader) {
                Header header = cookieSpec.getVersionHeader();
                if (header != null) {
                    request.addHeader(header);
                }
            }
        }

        // The spec and origin are stored under the context keys that the client's response cookie
        // processing reads.
        context.setAttribute("http.cookie-spec", cookieSpec);
        context.setAttribute("http.cookie-origin", cookieOrigin);
    }
}
