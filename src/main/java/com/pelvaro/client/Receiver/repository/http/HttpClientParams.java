package com.pelvaro.client.Receiver.repository.http;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.util.UserAgentUtil;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Same class to deal with different HttpClients Tweaking parameters should be through this class only
 */
public class HttpClientParams
{
    private final BasicHttpParams mParams = new BasicHttpParams();

    @NonNull
    private final X509TrustManager mTrustManager;

    @NonNull
    private final KeyManager mKeyManager;

    private final boolean mAddGZipSupport;

    private final boolean mHeaderOverrideCookies;

    /**
     * cookie store to store cookies received from HTTP response
     */
    @NonNull
    private final CookieStore mCookieStore;

    public HttpClientParams(@NonNull final X509TrustManager trustManager,
                            @NonNull final KeyManager keyManager,
                            final boolean addGzipSupport,
                            final boolean headersOverrideCookies,
                            @NonNull final CookieStore cookieStore)
    {
        mTrustManager = trustManager;
        mKeyManager = keyManager;
        mAddGZipSupport = addGzipSupport;
        mHeaderOverrideCookies = headersOverrideCookies;
        mCookieStore = cookieStore;

        // Every client built from these params speaks HTTP/1.1 unless the version is set again
        // later.
        HttpProtocolParams.setVersion(mParams, HttpVersion.HTTP_1_1);
    }

    /**
     * Set the TimeOut for the underlying client
     *
     * @param timeOutInMilliSeconds timeout to wait for a connection to be established
     */
    public void setConnectionTimeOut(final int timeOutInMilliSeconds)
    {
        int timeOut = timeOutInMilliSeconds;
        // Zero or negative means use the default of 10000 ms (10 s), so a timeout of 0 (wait
        // forever) cannot be set here.
        if (timeOutInMilliSeconds <= 0)
        {
            timeOut = 10000;
        }
        HttpConnectionParams.setConnectionTimeout(mParams, timeOut);
    }

    /**
     * Set the SOCKET TimeOut for the underlying client
     *
     * @param timeOutInMilliSeconds timeout to wait for data on the socket
     */
    public void setSoTimeOut(final int timeOutInMilliSeconds)
    {
        int timeOut = timeOutInMilliSeconds;
        // Zero or negative falls back to 300000 ms (5 minutes) of waiting for data, so an infinite
        // socket timeout cannot be set here.
        if (timeOutInMilliSeconds <= 0)
        {
            timeOut = 300000;
        }
        HttpConnectionParams.setSoTimeout(mParams, timeOut);
    }

    public void allowRedirects(final boolean allow)
    {
        // Same key that HttpClientParams.setRedirecting writes, set on the shared params rather
        // than on a single request.
        mParams.setParameter("http.protocol.handle-redirects", allow);
    }

    /**
     * Use this method to set the user-agent string to be used in HTTP
     *
     * @param userAgentString The userAgentString to set, passing a null or empty value will set a default useragent string
     */
    public void setUserAgentString(@NonNull String userAgentString)
    {
        // Despite the NonNull annotation, null is accepted and replaced like an empty string.
        if (userAgentString == null || userAgentString.isEmpty())
        {
            userAgentString = UserAgentUtil.getUserAgent();
        }
        HttpProtocolParams.setUserAgent(mParams, userAgentString);
    }

    /**
     * Returns the live params object, not a copy, so changes by the caller affect every client
     * built from it.
     */
    public BasicHttpParams getParams()
    {
        return mParams;
    }

    @NonNull
    public X509TrustManager getTrustManager()
    {
        return mTrustManager;
    }

    @NonNull
    public KeyManager getKeyManager()
    {
        return mKeyManager;
    }

    public boolean isAddGZipSupport()
    {
        return mAddGZipSupport;
    }

    public boolean isHeaderOverrideCookies()
    {
        return mHeaderOverrideCookies;
    }

    @NonNull
    public CookieStore getCookieStore()
    {
        return mCookieStore;
    }

    @Override
    public String toString()
    {
        // The trust and key managers are left out of the printed form.
        final StringBuilder sb = new StringBuilder("HttpClientParams{");
        sb.append("mParams=").append(mParams);
        sb.append(", mHeaderOverrideCookies=").append(mHeaderOverrideCookies);
        sb.append(", mCookieStore=").append(mCookieStore);
        sb.append(", mAddGZipSupport=").append(mAddGZipSupport);
        sb.append('}');
        return sb.toString();
    }
}
