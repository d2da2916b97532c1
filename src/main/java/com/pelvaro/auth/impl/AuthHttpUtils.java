package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.messages.XmlSerializable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;

/**
 * Static helpers shared by the auth HTTP code for requests, headers, cookies and bodies. It holds
 * no state.
 */
public class AuthHttpUtils {


    /**
     * Releases the entity so the connection can be reused. A null response or entity is a no-op,
     * and read errors are ignored.
     */
    public static void consumeResponse(HttpResponse response) {
        if (response != null) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The entity must be repeatable, or the clone fails and is rethrown unchecked with the cause
     * kept.
     */
    public static HttpRequestBase cloneRequest(HttpRequestBase request) {
        // Clones the HttpRequestBase object.
        // It relies on the request entity (if there is one) being repeatable.
        // To make the entity repeatable just make it repeatable when you create it.
        HttpRequestBase clonedRequest = null;
        try {
            clonedRequest = (HttpRequestBase) request.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException("HttpRequestBase clone failed - is your POST entity not repeatable?", ex);
        }

        return clonedRequest;
    }

    /**
     * setHeader replaces any header of the same name, so the map value wins over one already on
     * the request.
     */
    static void applyHeadersToRequest(HttpRequestBase request, Map<String, String> headers) {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            request.setHeader(entry.getKey(), entry.getValue());
        }
    }

    static void applyHeadersToRequest(HttpRequestBase request, Header[] headers) {
        for (Header header : headers) {
            request.setHeader(header);
        }
    }

    /**
     * A null list is accepted and adds nothing, unlike the array overload.
     */
    static void applyHeadersToRequest(HttpRequestBase request, List<Header> headers) {
        if (headers != null) {
            for (Header header : headers) {
                request.setHeader(header);
            }
        }
    }

    /**
     * Returns "" rather than null when the header is absent, so callers can compare it without a
     * null check.
     */
    static String getResponseContentType(HttpResponse response) {
        Header header = response.getFirstHeader("Content-Type");
        return header != null ? header.getValue() : "";
    }

    public static boolean responseContainsContentType(HttpResponse response, String contentType) {
        String actualContentType = getResponseContentType(response);
        return contentTypeHeaderContainsType(actualContentType, contentType);
    }

    /**
     * Compares only the media type before the first ";", ignoring case and parameters. For
     * example, "text/xml; charset=utf-8" matches "TEXT/XML". Returns false if either argument is
     * null.
     */
    public static boolean contentTypeHeaderContainsType(String contentTypeHeaderValue, String ContetTypeToCheckFor) {
        Boolean retval = Boolean.FALSE;
        if ((contentTypeHeaderValue != null) && (ContetTypeToCheckFor != null)) {
            String[] parts = contentTypeHeaderValue.split(";");
            String firstPart = parts[0];
            String type = firstPart.trim();
            if (ContetTypeToCheckFor.compareToIgnoreCase(type) == 0) {
                retval = Boolean.TRUE;
            }
        }
        return retval;
    }

    /**
     * The port is always written explicitly, so the base URL's port is carried into the result
     * even when it is the scheme default.
     */
    public static AMUrl constructUrlFromHostRelativePath(AMUrl baseUrl, String hostRelativePath) throws AuthManException {
        // This method creates an AMUrl based upon the Url of a previous request and a new host-relative path.
        // The hostRelativePath can be used, for example, to follow a redirect in a HTTP response where
        // a relative path is provided. The use of an AMUrl to do this allows us to validate a host-relative path
        // in a redirect in the same way as if it was fully-qualified.

        String urlStr = Utils.format("%s://%s:%d%s", baseUrl.getScheme(), baseUrl.getHost(), baseUrl.getPort(),
                hostRelativePath);
        // Built before the check so a path that changes the authority, such as one starting with
        // "@" or "//", is caught by the comparison.
        AMUrl result = new AMUrl(urlStr);

        // we currently don't allow any redirects outside of the host:port of the original request
        if (!hasMatchingSchemeHostPort(baseUrl, result))
            throw AuthManException.formatError("ConstructUrlFromHostRelativePath was passed an invalid argument baseUrl='%s' hostRelativePath='%s'",
                    baseUrl, hostRelativePath);

        return result;
    }

    /**
     * Host names are compared case-sensitively.
     */
    static boolean hasMatchingSchemeHostPort(AMUrl first, AMUrl second) {
        return first.getHost().equals(second.getHost()) && first.getPort() == second.getPort() && first.getScheme().equals(second.getScheme());
    }

    /**
     * Always encodes as UTF-8. Every failure is wrapped as a system error with the same message.
     */
    static HttpEntity createEntityFromXML(XmlSerializable xmlSerializable) throws AuthManException {
        final String errorText = "There was a problem serializing an XML document";
        try {
            Document doc = xmlSerializable.getAsXmlDocument();
            String xmlRequest = XmlParser.serializeXml(doc);
            return new StringEntity(xmlRequest,  "UTF-8");
        } catch (ParserConfigurationException pcex) {
            throw AuthManException.systemError(pcex,  errorText);
        } catch (TransformerException tex) {
            throw AuthManException.systemError(tex,  errorText);
        }
    }


    /**
     * 502 and 504 can also come from the origin server and are still treated as proxy errors here.
     */
    public static boolean isHttpProxyError(int httpStatus) {
        // Different ways of signalling HTTP proxy errors
        return httpStatus == 502 || // HTTP 502 Bad Gateway
                httpStatus == 407 || // HTTP 407 Proxy Authentication Required
                httpStatus == 504; // HTTP 504 Gateway Timeout
    }

    /**
     * An I/O failure takes priority over the response status. Returns null when neither indicates
     * an error, including non-proxy HTTP failures such as 500.
     */
    static AuthManException getRequestError(HttpRequestBase httpRequest, HttpResponse httpResponse,
                                            IOException ioex, boolean detectInvalidTcpHostName, String proxysideHostname)
    {
        AuthManException e = null;

        if (ioex != null)
            e = AuthManException.networkIOError(ioex, detectInvalidTcpHostName, proxysideHostname);
        else if (httpResponse != null) {
            // The response is only examined when there was no I/O error.
            int httpStatus = httpResponse.getStatusLine().getStatusCode();
            if (isHttpProxyError(httpStatus))
                e = AuthManException.httpProxyError(httpRequest, httpStatus);
        }

        // if no error was detected by any of the above, then there wasn't one

        return e;
    }

    static String getHeaderValueOrNull(HttpResponse httpResponse, String headerName) {
        // Return null if the given header is not present in the response.
        Header header = httpResponse.getFirstHeader(headerName);
        return (header == null) ? null : header.getValue();
    }

    /**
     * The result of protocolError is not thrown, so an absent header reaches header.getValue()
     * with header null.
     */
    static String getHeaderValueOrThrow(HttpResponse httpResponse, String headerName) {
        // Throws an exception if the given header is not present in the response, else returns header value.
        Header header = httpResponse.getFirstHeader(headerName);
        if (header == null)
            AuthManException.protocolError("Response did not have expected header: '%s'", headerName);
        return header.getValue();
    }

    public static CookieStore getCookieStore(HttpClient httpClient) {
        // NOTE: The method defined on HttpClient is just a convenience method - if it's not an AbstractHttpClient there is no method to use
        return (httpClient instanceof AbstractHttpClient) ? ((AbstractHttpClient)httpClient).getCookieStore() : null;
    }

    /**
     * Uses the same case-insensitive match as the headers overload.
     */
    public static Boolean isSetCookieHeaderInResponse(HttpResponse httpResponse) {
        return isSetCookieHeaderInResponseHeaders(httpResponse.getHeaders("Set-Cookie"));
    }

    /**
     * Returns true if any header is named Set-Cookie in any letter case.
     */
    public static Boolean isSetCookieHeaderInResponseHeaders(Header[] responseHeaders) {
        List<Header> setCookieHeaders = new ArrayList<Header>();
        for (Header header: responseHeaders) {
            if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                setCookieHeaders.add(header);
            }
        }
        return setCookieHeaders.size() > 0 ? true : false;
    }
    public static HttpCookie tryExtractCookieFromResponse(String cookieName, HttpResponse httpResponse) {
        // Return null if the cookie is not present.
        return tryExtractCookieFromSetCookieHeaders(cookieName, httpResponse.getHeaders("Set-Cookie"));
    }

    public static HttpCookie tryExtractCookieFromResponseHeaders(String cookieName, Header[] responseHeaders) {
        // Return null if the cookie is not present.
        List<Header> setCookieHeaders = new ArrayList<Header>();
        for (Header header: responseHeaders) {
            if ("Set-Cookie".equalsIgnoreCase(header.getName())) {
                setCookieHeaders.add(header);
            }
        }
        return tryExtractCookieFromSetCookieHeaders(cookieName, setCookieHeaders.toArray(new Header[setCookieHeaders.size()]));
    }


    /**
     * Matches the cookie name case-sensitively and returns the first match across all headers in
     * order.
     */
    public static HttpCookie tryExtractCookieFromSetCookieHeaders(String cookieName, Header[] setCookieHeaders) {
        // Return null if the cookie is not present.
        for (Header header : setCookieHeaders) {
            // One header value may yield several cookies.
            List<HttpCookie> cookieList = HttpCookie.parse(header.getValue());
            for(HttpCookie cookie : cookieList) { // Iterate to find the correct cookie.
                if (cookieName.equals(cookie.getName())) {
                    return cookie;
                }
            }
        }
        return null;
    }

    public static HttpCookie extractCookieFromResponse(String cookieName, HttpResponse httpResponse) throws AuthManException {
        HttpCookie cookie = tryExtractCookieFromResponse(cookieName, httpResponse);
        if (cookie == null)
            throw AuthManException.protocolError("Response did not contain the expected cookie: %s", cookieName);
        return cookie;
    }

    /**
     * A cookie with no expiry never counts as expired, so it also passes.
     */
    public static boolean isSessionCookie(HttpCookie cookie) {
        // Any cookie that has not expired is treated as a session cookie.
        return !cookie.hasExpired();
    }

    public static String cookieToHeaderValue(HttpCookie cookie) {
        return cookie.getName() + "=" + cookie.getValue();
    }


    static public Header getAcceptLanguageHeader() {
        return new BasicHeader("Accept-Language", getAcceptLanguage());
    }

    /**
     * Produces, for example, "en-US, en". A locale with no country gives "en-, en".
     */
    static public String getAcceptLanguage() {
        Locale clientLocale = Locale.getDefault();
        // Chain the client locale with English as a fallback.
        String acceptLanguage = String.format("%s-%s, en", clientLocale.getLanguage(), clientLocale.getCountry());
        return acceptLanguage;
    }

    /**
     * A null array gives null. headerName must be non-null.
     */
    public static Header getFirstHeader(Header[] headers, String headerName) {
        // Walk an array of headers, checking the header name (case insensitive). Return the first matching
        // header, return `null` if not found.
        Header headerWithGivenName = null;
        if (headers != null) {
            for(Header header: headers) {
                if (headerName.equalsIgnoreCase(header.getName())) {
                    headerWithGivenName = header;
                    break;
                }
            }
        }
        return headerWithGivenName;
    }

    /**
     * If either argument is null, nothing is done. Existing headers with the same name are
     * replaced.
     */
    public static void addHeaderMapToRequest(Map<String, String> headersToAdd, HttpRequestBase httpRequest) {
        if (headersToAdd != null && httpRequest != null) {
            for (Map.Entry<String, String> headerToAdd : headersToAdd.entrySet()) {
                httpRequest.setHeader(new BasicHeader(headerToAdd.getKey(), headerToAdd.getValue()));
            }
        }
    }

    /**
     * Only when the header is missing and a response exists is the body decoded as UTF-8. A decode
     * failure is logged and yields null.
     */
    public static String getHeaderOrMetaHeader(HttpTransaction http, String headerName)
    {
        // Falls back to a <META http-equiv> tag in the response body when the header is absent,
        // e.g. for a refresh redirect given in a <META> tag instead of a 302 status code.
        String value = http.getHeaderOrDefault(headerName, null);
        if (value == null) {
            try {
                if (http.getBody() != null) {
                    String body = http.getBodyAsString();
                    value = getMetaHeaderFromBody(body, headerName);
                }
            } catch (AuthManException e) {
                Utils.amWarn("getHeaderOrMetaHeader for '%s' could not decode the meta tag as UTF8 - ignoring it", headerName);
            }
        }
        return value;
    }

    /**
     * optionalBody may be null, in which case only the real header is used.
     */
    public static String getHeaderOrMetaHeader(HttpResponse http, String optionalBody, String headerName)
    {
        String value = getHeaderValueOrNull(http, headerName);
        if (value == null) {
            try {
                value = getMetaHeaderFromBody(optionalBody, headerName);
            } catch (AuthManException e) {
                Utils.amWarn("getHeaderOrMetaHeader for '%s' could not decode the meta tag as UTF8 - ignoring it", headerName);
            }
        }
        return value;
    }

    /**
     * Needs the exact case and quoting "<META http-equiv=\"Name\" content=\"". Any other spelling
     * returns null. The value stops at the first "\">" and is HTML-decoded.
     */
    public static String getMetaHeaderFromBody(String body, String headerName) throws AuthManException {
        if (body == null || headerName == null) {
            return null;
        }

        // extract the header value from the meta tag in the body, if any
        String marker = "<META http-equiv=\"" + headerName + "\" content=\"";
        String s = null;
        int posn = body.indexOf(marker);
        if (posn >= 0) {
            posn += marker.length();
            int endposn = body.indexOf("\">", posn);
            if (endposn >= 0) {
                String htmlEncodedHeaderValue = body.substring(posn, endposn);
                s = Utils.htmlDecode(htmlEncodedHeaderValue);
            }
        }

        return s;
    }

    /**
     * Always consumes the response, even when reading fails, so the body can be read only once.
     * Returns null if there is no entity or stream.
     */
    public static String getResponseBodyAsUtf8String(HttpResponse httpResponse) throws AuthManException {
        String body = null;

        try {
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                InputStream stream = entity.getContent();
                if (stream != null) {
                    byte[] bodyStream = IOUtils.toByteArray(stream);
                    body = new String(bodyStream, "UTF-8");
                }
            }
        } catch (IOException ex) {
            Utils.amWarn("getResponseBodyAsUtf8String could not read the content stream from the HttpEntity");
            throw AuthManException.protocolError("getResponseBodyAsUtf8String could not read the content stream from the HttpEntity: "+ex.getMessage());
        } finally {
            consumeResponse(httpResponse);
        }
        return body;
    }

}
