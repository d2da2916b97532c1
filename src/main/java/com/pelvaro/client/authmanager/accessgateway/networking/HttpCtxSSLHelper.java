/*
 * Sends GET and POST requests through a caller-supplied Apache HttpClient, and parses cookies out
 * of response headers. A public send method gets a request object from an IHttpRequestFactory and,
 * for POST, attaches a UTF-8 body. It then passes the request to executeHttpRequest, which sets
 * the headers, then the URI, and returns the response from execute without reading its entity.
 * Headers go on in a fixed order: Accept and Accept-Language first, then caller headers, then
 * Cookie, each through setHeader, so a later header with the same name replaces an earlier one.
 * The only non-final static field is the public default factory, which any code can reassign.
 */
package com.pelvaro.client.authmanager.accessgateway.networking;

import android.text.TextUtils;

import com.pelvaro.client.httputilities.CookieKeyValuePair;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class HttpCtxSSLHelper {

    /**
     * The send helpers set the URI, headers and body on whatever object a getter returns, so
     * returning a shared instance would carry one request's state into the next.
     */
    public interface IHttpRequestFactory {

        public HttpRequestBase getHttpGet();
        public HttpEntityEnclosingRequestBase getHttpPost();
    }

    /**
     * Used when callers have no custom request types: each call returns a brand-new HttpGet or
     * HttpPost.
     */
    public static IHttpRequestFactory s_defaultRequestFactory = new IHttpRequestFactory() {

        public HttpRequestBase getHttpGet() {
            return new HttpGet();
        }

        public HttpEntityEnclosingRequestBase getHttpPost() {
            return new HttpPost();
        }
    };

    public static HttpResponse httpsGet(IHttpRequestFactory httpRequestFactory, HttpClient ctxSslHttpClient,
                                        URL url, Iterable<BasicNameValuePair> headers, Iterable<CookieKeyValuePair> cookies)
        throws URISyntaxException, ClientProtocolException, IOException {

        HttpRequestBase httpget = httpRequestFactory.getHttpGet();
        return executeHttpRequest(ctxSslHttpClient, httpget, url, headers, cookies);
    }

    public static HttpResponse httpsPost(IHttpRequestFactory httpRequestFactory, HttpClient ctxSslHttpClient,
                                         URL url, ArrayList<BasicNameValuePair> headers, Iterable<CookieKeyValuePair> cookies, String data)
        throws URISyntaxException, ClientProtocolException, IOException {

        HttpEntityEnclosingRequestBase httpPost = httpRequestFactory.getHttpPost();
        // A null body sends the POST with no entity; otherwise the string is encoded as UTF-8, so
        // "é" goes out as two bytes.
        if (data != null) {
            StringEntity dataEntity = new StringEntity(data, "UTF-8");
            httpPost.setEntity(dataEntity);
        }
        return executeHttpRequest(ctxSslHttpClient, httpPost, url, headers, cookies);
    }

    private static HttpResponse executeHttpRequest(HttpClient ctxSslHttpClient,
                                                   HttpRequestBase httpRequest, URL url,
                                                   Iterable<BasicNameValuePair> headers, Iterable<CookieKeyValuePair> cookies)
        throws URISyntaxException, ClientProtocolException, IOException {

        // Headers are set before toURI runs, so a URL that is not a valid URI, for example one
        // with a raw space, throws URISyntaxException after the request object is filled in but
        // before anything is sent.
        addHeaders(httpRequest, headers, cookies);

        //setting url to the Http Request.
        URI uri = url.toURI();
        httpRequest.setURI(uri);
        return ctxSslHttpClient.execute(httpRequest);
    }

    private static void addHeaders(HttpRequestBase httpRequest,
                                   Iterable<BasicNameValuePair> headers, Iterable<CookieKeyValuePair> cookies) {

        // Add common headers...
        addCommonHeaders(httpRequest);

        // Add user defined headers...
        if (headers != null) {

            // The common headers are already set at this point, so a caller entry named Accept or
            // Accept-Language overrides them, and a repeated name later in the list overrides an
            // earlier one.
            for (BasicNameValuePair pair : headers) {
                httpRequest.setHeader(pair.getName(), pair.getValue());
            }
        }

        // setting the cookie header in the request
        if (cookies != null) {
            // An empty cookie collection yields an empty string, so no Cookie header is added.
            String cookieHeader = getCookieHeader(cookies);
            if (!TextUtils.isEmpty(cookieHeader)) {
                httpRequest.setHeader("Cookie", getCookieHeader(cookies));
            }
        }
    }

    /**
     * Each pair gets a trailing semicolon and no space: cookies a=1 and b=2 give "a=1;b=2;", and
     * an empty collection gives "".
     */
    public static String getCookieHeader(Iterable<CookieKeyValuePair> cookies) {
        StringBuilder cookieHeader = new StringBuilder(256);
        for (CookieKeyValuePair pair : cookies) {
            cookieHeader.append(pair.getName()).append('=').append(pair.getValue()).append(';');
        }
        return cookieHeader.toString();
    }

    private static void addCommonHeaders(HttpRequestBase httpRequest) {

        httpRequest.setHeader(new BasicHeader(ACCEPT, ACCEPT_ALL));
        httpRequest.setHeader(new BasicHeader(ACCEPT_LANGUAGE_HEADER,
                                              getAcceptLanguage()));
    }

    /**
     * With a default locale of English (United States) the result is "en-US, en": the device
     * locale first, then plain English as a second range.
     */
    public static String getAcceptLanguage() {

        Locale locale = Locale.getDefault();
        String acceptLanguage = String.format("%s-%s, en",
                                              locale.getLanguage(), locale.getCountry());

        return acceptLanguage;
    }

    /**
     * Parses each header value with java.net.HttpCookie.parse and keeps only the name and value of
     * cookies that have not already expired, so one with Max-Age=0 is dropped. A null or empty
     * array gives an empty list, and a value HttpCookie cannot parse throws
     * IllegalArgumentException.
     */
    public static ArrayList<CookieKeyValuePair> getAllCookiesFromHeaders(Header[] headers) {

        ArrayList<CookieKeyValuePair> cookies = new ArrayList<CookieKeyValuePair>();

        if (headers != null && headers.length > 0) {

            for (Header h : headers) {

                List<HttpCookie> cookiesList = HttpCookie.parse(h.getValue());
                if (cookiesList != null && cookiesList.size() > 0) {
                    for (HttpCookie c : cookiesList) {
                        if (!c.hasExpired()) {
                            CookieKeyValuePair pair = new CookieKeyValuePair(c.getName(), c.getValue());
                            cookies.add(pair);
                        }
                    }
                }

            }
        }

        return cookies;

    }

    public static final String ACCEPT_ALL = "*/*";
    public static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language";
    public static final String ACCEPT = "ACCEPT";

    public static final String CITRIX = "Citrix";
    public static final String AUTHORIZATION = "Authorization";
    public static final String CITRIXAUTH = CITRIX + "Auth";
    public static final String CONTENTYPE = "Content-Type";
}
