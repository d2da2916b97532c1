/*
 * Asks a gateway where its account service lives by sending one GET, carrying the supplied
 * cookies, to the discovery path on the given host and reading the response body as a URL. The
 * response's Set-Cookie headers are scanned for one named cookie, which is paired with the first
 * supplied cookie and stored on the result both as a header string and as a list. A parsed address
 * with an empty path gets the default account-service path. Exceptions are caught and recorded as
 * the exception plus an AsyncTaskStatus on the returned result, so callers inspect the result
 * rather than handle throws.
 */
package com.pelvaro.client.deliveryservices.accountservices.asynctasks;

import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.CtxIoUtils;
import com.pelvaro.client.Util;
import com.pelvaro.client.authmanager.accessgateway.networking.HttpCtxSSLHelper;
import com.pelvaro.client.authmanager.accessgateway.networking.HttpHelper;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.results.AGAccountServiceDiscoveryResult;
import com.pelvaro.client.httputilities.CookieKeyValuePair;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class AGAccountServiceDiscoveryTask extends IAsyncTask.DefaultDelegate<URL, Void, AGAccountServiceDiscoveryResult> {
    private static final String TAG = "AGAccountServiceDiscoveryTask";
    private final HttpClient m_httpClient;
    /**
     * Sent as the request's Cookie header; element 0 is also reused as the first half of the
     * combined cookie, so a null or empty array fails at the m_cookies[0] read and lands in the
     * final generic catch as StatusErrorOther.
     */
    private final CookieKeyValuePair[] m_cookies;

    public AGAccountServiceDiscoveryTask(HttpClient httpClient, CookieKeyValuePair[] cookies) {
        m_httpClient = httpClient;
        m_cookies = cookies;
    }

    @Override
    public AGAccountServiceDiscoveryResult doInBackground(IAsyncTask<URL, Void, AGAccountServiceDiscoveryResult> task, URL... params) {
        AGAccountServiceDiscoveryResult result = new AGAccountServiceDiscoveryResult();
        try {
            // Only the protocol, host and port of params[0] are kept and its path and query are
            // replaced by the discovery suffix; an unset port stays -1, so the scheme's default
            // port applies.
            HttpGet request = getHttpGetRequest(new URL(params[0].getProtocol(), params[0].getHost(), params[0].getPort(), AccountServicePaths.AG_ACCOUNT_SERVICE_SUFFIX), m_cookies);
            // Read before the request so it can be combined with the cookie the response sets.
            CookieKeyValuePair original_cookie = m_cookies[0];
            HttpResponse response = m_httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            String auth_cookie = "";
            // This local list hides the field of the same name for the rest of the try block; the
            // catch blocks below still see the field.
            ArrayList<CookieKeyValuePair> m_cookies = new ArrayList<CookieKeyValuePair>();
            ArrayList<CookieKeyValuePair> cookie = HttpCtxSSLHelper.getAllCookiesFromHeaders(response.getHeaders("Set-Cookie"));
            for (CookieKeyValuePair cook : cookie) {
                // The name match is exact and case-sensitive. If several Set-Cookie entries match,
                // auth_cookie keeps the last one, while the list gains an original/response pair
                // for every match; with no match the string stays empty and the list empty.
                if (cook.getName().equals("NSC_Tupsfgspou-TTM-MC")) {
                    // Format is "name=value;name=value" with no space after the semicolon.
                    auth_cookie = (original_cookie.getName() + "=" + original_cookie.getValue() + ";" + cook.getName() + "=" + cook.getValue());
                    CookieKeyValuePair response_cookie = new CookieKeyValuePair(cook.getName(), cook.getValue());
                    m_cookies.add(original_cookie);
                    m_cookies.add(response_cookie);
                }
            }
            result.cookie = auth_cookie;
            result.cookies = m_cookies;
            Runnable closeStream = null;
            String content;
            // The Runnable from Util.autoClose is run in finally, so it runs whether or not
            // reading the body succeeds.
            try {
                InputStream inputStream = entity.getContent();
                closeStream = Util.autoClose(inputStream, TAG, params[0].toString(), null);
                content = CtxIoUtils.toString(inputStream);
            } finally {
                if (closeStream != null) {
                    closeStream.run();
                }
            }
            Log.i(TAG, "AG account service discovery address: " + content);

            URL sfAccountServiceAddress = null;
            // A body that is not a URL is handled here as
            // StatusErrorAGAccountDiscoveryNotConfigured instead of reaching the outer
            // StatusInvalidAddress handler; the address stays null and execution continues to
            // consumeContent.
            try {
                sfAccountServiceAddress = new URL(content);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                result.exception = e;
                result.asyncTaskResult = AsyncTaskStatus.StatusErrorAGAccountDiscoveryNotConfigured;
            }

            if (sfAccountServiceAddress != null) {
                // Only a truly empty path is replaced: a body with just scheme and host gets the
                // suffix, while one ending in "/" keeps "/" as its path.
                if (TextUtils.isEmpty(sfAccountServiceAddress.getPath())) {
                    sfAccountServiceAddress = new URL(sfAccountServiceAddress.getProtocol(),
                            sfAccountServiceAddress.getHost(),
                            sfAccountServiceAddress.getPort(),
                            AccountServicePaths.SF_ACCOUNT_SERVICE_SUFFIX);
                }
                result.sfAccountServiceAddress = sfAccountServiceAddress;
            }
            entity.consumeContent();

        } catch (MalformedURLException e) {
            result.exception = e;
            result.asyncTaskResult = AsyncTaskStatus.StatusInvalidAddress;
        } catch (ClientProtocolException e) {
            // The field m_cookies, not the local list, decides the status: a redirect loop with
            // cookies sent becomes StatusErrorInvalidAGCookie, without cookies StatusIOException.
            Throwable exceptionCause = e.getCause();
            if (exceptionCause instanceof CircularRedirectException) {
                Log.v(TAG, "CircularRedirectException  with message " + exceptionCause.getLocalizedMessage());
                if (m_cookies != null) {
                    result.asyncTaskResult = AsyncTaskStatus.StatusErrorInvalidAGCookie;
                }
                else {
                    result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
                }
            } else {
                Log.v(TAG, "Caught ClientProtocolException");
                result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
            }
            e.printStackTrace();
            result.exception = e;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            result.exception = e;
            result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
        } catch (SSLException e) {
            result.exception = e;
            e.printStackTrace();
            result.asyncTaskResult = AsyncTaskStatus.StatusSSLException;
        } catch (IOException e) {
            e.printStackTrace();
            result.exception = e;
            result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
        } catch (Exception e) {
            result.exception = e;
            result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
        }
        return result;
    }

    /**
     * URI.create throws an unchecked exception on characters a URI cannot hold, which the caller's
     * final catch maps to StatusErrorOther; the Cookie header is added only when cookies is
     * non-null.
     */
    private static HttpGet getHttpGetRequest(URL address, CookieKeyValuePair[] cookies) {
        HttpGet request = new HttpGet(URI.create(address.toExternalForm()));
        if (cookies != null) {
            request.addHeader("Cookie", HttpHelper.getCookieHeader(cookies));
        }
        return request;
    }
}
