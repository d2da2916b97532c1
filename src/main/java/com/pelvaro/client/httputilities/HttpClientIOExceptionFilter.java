/*
 * Wraps an HttpClient and, as an AtomicReference of Status, records what kind of failure the last
 * single-request execute ran into. The constructor starts at OK. execute(HttpUriRequest) passes
 * the request to the inner client. On an SSL or connect-timeout exception it prints the stack
 * trace, stores a Status and rethrows the same exception. Successful calls and any other
 * IOException leave the stored status untouched, so get() reports the most recent classified
 * failure, or OK if none has happened. All other execute overloads throw RuntimeException without
 * reaching the inner client. getParams and getConnectionManager pass through.
 */
package com.pelvaro.client.httputilities;

import com.pelvaro.client.certificatehandling.CertificateRejectedByUserException;
import com.pelvaro.cck.jsse.ssl.CitrixSSLException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * {@link org.apache.http.client.HttpClient} decorator that stores the status of the last SSL Exception on its
 * {@link HttpClientIOExceptionFilter.Status} field. At this moment the overloads of HttpClient.execute besides
 * <p/>
 * <p/>
 * HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException
 * <p/>
 * will throw a RuntimeException.
 */
@SuppressWarnings("deprecation")
public class HttpClientIOExceptionFilter extends AtomicReference<HttpClientIOExceptionFilter.Status> implements HttpClient
{
    /**
     * All network work is done by this client; this class only watches its exceptions.
     */
    private final HttpClient m_innerHttpClient;

    /**
     * Values stored through set() by the constructor and by execute(HttpUriRequest); read with
     * get().
     */
    public enum Status {
        OK,
        CONNECTION_TIMEOUT,
        SSL_CANCELLED,
        SSLHANDSHAKE_FAILURE,
        SSLHOSTNAME_MISMATCH,
    }

    public HttpClientIOExceptionFilter(HttpClient httpClient)
    {
        m_innerHttpClient = httpClient;
        set(Status.OK);
    }

    @Override
    public HttpParams getParams()
    {
        return m_innerHttpClient.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager()
    {
        return m_innerHttpClient.getConnectionManager();
    }

    @Override
    public HttpResponse execute(HttpUriRequest httpUriRequest) throws IOException,
            ClientProtocolException
    {
        try {
            return m_innerHttpClient.execute(httpUriRequest);
        } catch (CitrixSSLException e) { /* must be catched first */
            e.printStackTrace();
            set(Status.SSLHANDSHAKE_FAILURE);
            // The exception is rethrown unchanged, so callers still see the failure; the stored
            // status is an extra channel beside it.
            throw e;
        } catch (SSLException e) {
            e.printStackTrace();
            Status newStatus;
            // The cause is tested first, so an SSLException caused by
            // CertificateRejectedByUserException is reported as SSL_CANCELLED even when the
            // exception itself is a HostnameSSLPeerUnverifiedException. A hostname exception
            // thrown directly, or wrapped as the cause, gives SSLHOSTNAME_MISMATCH.
            if (e.getCause() instanceof CertificateRejectedByUserException) {
                newStatus = Status.SSL_CANCELLED;
            } else if (e instanceof HostnameSSLPeerUnverifiedException ||
                    e.getCause() instanceof HostnameSSLPeerUnverifiedException) {
                newStatus = Status.SSLHOSTNAME_MISMATCH;
            } else {
                // Any other SSLException is reported the same way as a CitrixSSLException.
                newStatus = Status.SSLHANDSHAKE_FAILURE;
            }
            set(newStatus);
            throw e;
        } catch (ConnectTimeoutException e) {
            // ConnectTimeoutException is an InterruptedIOException, not an SSLException, so the
            // SSL branches above never catch it.
            e.printStackTrace();
            set(Status.CONNECTION_TIMEOUT);
            throw e;
        }
    }

    /**
     * Shared message for the execute overloads this decorator rejects.
     */
    private static final String ErrMessage = "Logic error: attempt to execute request in non default context or target";

    @Override
    public HttpResponse execute(HttpUriRequest httpUriRequest,
                                HttpContext httpContext) throws IOException, ClientProtocolException
    {
        // Unchecked and thrown before anything else, so neither the inner client nor the stored
        // status is touched.
        throw new RuntimeException(ErrMessage);
    }

    @Override
    public HttpResponse execute(HttpHost httpHost, HttpRequest httpRequest) throws IOException,
            ClientProtocolException
    {
        throw new RuntimeException(ErrMessage);
    }

    @Override
    public HttpResponse execute(HttpHost httpHost, HttpRequest httpRequest,
                                HttpContext httpContext) throws IOException,
            ClientProtocolException
    {
        throw new RuntimeException(ErrMessage);
    }

    @Override
    public <T> T execute(HttpUriRequest httpUriRequest,
                         ResponseHandler<? extends T> responseHandler) throws IOException,
            ClientProtocolException
    {
        throw new RuntimeException(ErrMessage);
    }

    @Override
    public <T> T execute(HttpUriRequest httpUriRequest,
                         ResponseHandler<? extends T> responseHandler, HttpContext httpContext)
            throws IOException, ClientProtocolException
    {
        throw new RuntimeException(ErrMessage);
    }

    @Override
    public <T> T execute(HttpHost httpHost, HttpRequest httpRequest,
                         ResponseHandler<? extends T> responseHandler) throws IOException,
            ClientProtocolException
    {
        throw new RuntimeException(ErrMessage);
    }

    @Override
    public <T> T execute(HttpHost httpHost, HttpRequest httpRequest,
                         ResponseHandler<? extends T> responseHandler, HttpContext httpContext)
            throws IOException, ClientProtocolException
    {
        throw new RuntimeException(ErrMessage);
    }
}
