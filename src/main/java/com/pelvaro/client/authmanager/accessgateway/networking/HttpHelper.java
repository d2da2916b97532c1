/*
 * Opens HTTPS connections with HttpsURLConnection through a caller-supplied SSLSocketFactory and
 * reads cookies back from the responses. The two request builders, httpsPost and httpsGet2, set up
 * the connection the same way: redirects off, caching off, a 10 s connect and 60 s read timeout,
 * the caller's headers, then a Cookie header from getCookieHeader. httpsPost opens the connection
 * before returning, writing the body first when there is one. httpsGet2 returns the connection
 * unopened, so the request goes out when the caller first reads from it. After a response,
 * getNamedCookies copies Set-Cookie values into the caller's own pair objects, and
 * getAllCookiesFromHeaders builds new pairs from Apache headers.
 */
package com.pelvaro.client.authmanager.accessgateway.networking;

import android.util.Log;

import com.pelvaro.client.httputilities.CookieKeyValuePair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.message.BasicNameValuePair;

public class HttpHelper {
    public static HttpsURLConnection httpsPost(String path,
                                               SSLSocketFactory sslSocketFactory,
                                               char[] content,
                                               String contentType,
                                               ArrayList<BasicNameValuePair> headers,
                                               CookieKeyValuePair[] httpcookies) throws IOException, MalformedURLException {
        URL url = new URL(path);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        // With redirects off, the caller gets the 3xx response itself, with its Location and
        // Set-Cookie headers, instead of the page it points to.
        conn.setInstanceFollowRedirects(false);
        conn.setSSLSocketFactory(sslSocketFactory);

        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        // Connecting may take up to 10000 ms and each read may block up to 60000 ms before a
        // SocketTimeoutException is thrown.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);
        if (headers != null) {
            for (BasicNameValuePair pair : headers) {
                conn.setRequestProperty(pair.getName(), pair.getValue());
            }
        }
        if (httpcookies != null) {
            String cookieHeader = getCookieHeader(httpcookies);
            conn.setRequestProperty("Cookie", cookieHeader);
        }
        if (content != null) {
            conn.setRequestProperty("Content-Type", contentType);
            // Content-Length must count encoded bytes, not chars: content "aé" wraps as 2 chars
            // but encodes to 3 UTF-8 bytes, so limit() is 3 and exactly 3 bytes of the backing
            // array are written.
            ByteBuffer header_utf = Charset.forName("UTF-8").encode(CharBuffer.wrap(content));
            String strLen = Integer.toString(header_utf.limit());
            conn.setRequestProperty("Content-Length", strLen);
            // getOutputStream connects and sends the request headers, so every setRequestProperty
            // call must come before it; the caller then reads the response from the returned
            // connection.
            OutputStream oStream = conn.getOutputStream();
            oStream.write(header_utf.array(), 0, header_utf.limit());
            oStream.flush();
            oStream.close();
        } else {
            conn.connect();
        }

        return conn;
    }

    public static HttpsURLConnection httpsGet(String path, SSLSocketFactory sslSocketFactory, ArrayList<BasicNameValuePair> headers, CookieKeyValuePair[] httpcookies)
        throws IOException, MalformedURLException {
        return httpsGet2(path, sslSocketFactory, headers, httpcookies, null);
    }

    /**
     * Nothing is sent here: the request goes out when the caller first asks for the response code,
     * headers or input stream. A null accepts array adds no Accept header.
     */
    public static HttpsURLConnection httpsGet2(String path, SSLSocketFactory sslSocketFactory, ArrayList<BasicNameValuePair> headers,
                                               CookieKeyValuePair[] httpcookies, String[] accepts)
        throws IOException, MalformedURLException {
        URL url = new URL(path);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        conn.setInstanceFollowRedirects(false);
        conn.setSSLSocketFactory(sslSocketFactory);

        conn.setDoInput(true);
        conn.setUseCaches(false);
        if (accepts != null) {
            for (String accept : accepts) {
                conn.setRequestProperty("Accept", accept);
            }
        }
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);
        if (headers != null) {
            for (BasicNameValuePair pair : headers) {
                conn.setRequestProperty(pair.getName(), pair.getValue());
            }
        }
        if (httpcookies != null) {
            String cookieHeader = getCookieHeader(httpcookies);
            conn.setRequestProperty("Cookie", cookieHeader);
        }

        return conn;
    }

    /**
     * Updates targetCookies in place: each entry whose name matches a Set-Cookie name, ignoring
     * case, gets the new value and the full header string, and the other entries keep their old
     * values. targetCookies must be non-null once a Set-Cookie header is present.
     */
    public static void getNamedCookies(HttpsURLConnection connection, CookieKeyValuePair[] targetCookies) {

        String key;
        // Reading the header fields makes the connection send its request and wait for the
        // response if the caller has not done so yet.
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        List<String> values;
        if (headerFields != null) {
            Set<Map.Entry<String, List<String>>> entrySet = headerFields.entrySet();

            if (entrySet != null) {
                for (Map.Entry<String, List<String>> entry : entrySet) {

                    key = entry.getKey();
                    // The status line is stored under a null key, which equalsIgnoreCase rejects,
                    // so only the Set-Cookie entry is processed.
                    if ("Set-Cookie".equalsIgnoreCase(key)) {
                        values = entry.getValue();
                        if (values != null) {
                            for (String header : values) {
                                // For the header "sid=abc; Path=/", kv is ["sid", "abc; Path",
                                // "/"] and splitting kv[1] at the first semicolon gives the value
                                // "abc"; a header with no '=' produces one element and is skipped.
                                String[] kv = header.split("=");
                                if (kv.length >= 2) {
                                    for (CookieKeyValuePair curCookie : targetCookies) {
                                        if (curCookie.getName().equalsIgnoreCase(kv[0])) {
                                            curCookie.setValue(kv[1].split(";", 2)[0]);
                                            curCookie.setSetCookieHeaderString(header);
                                            Log.d("getNamedCookies", "Set-Cookie received for " + curCookie.getName());
                                        }
                                    }
                                }
                            }
                        }
                        // The scan stops after the first entry whose key matches Set-Cookie,
                        // whatever its case.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same format as the Iterable version in HttpCtxSSLHelper: pairs a=1 and b=2 give "a=1;b=2;".
     */
    public static String getCookieHeader(CookieKeyValuePair[] cookies) {
        StringBuilder cookieHeader = new StringBuilder(256);
        for (CookieKeyValuePair pair : cookies) {
            cookieHeader.append(pair.getName()).append('=').append(pair.getValue()).append(';');
        }
        return cookieHeader.toString();
    }

    /**
     * Same parsing as HttpCtxSSLHelper.getAllCookiesFromHeaders: expired cookies are dropped, and
     * a null or empty array gives an empty list.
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
}
