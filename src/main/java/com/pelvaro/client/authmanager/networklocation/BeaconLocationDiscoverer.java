/*
 * Probes one beacon with an HTTP HEAD request and reports whether it answered, as a Callable that
 * an executor can run. call starts a separate thread that runs the request and fills a shared
 * SingleBeaconResult, then waits at most m_timeout milliseconds for it. On timeout it aborts the
 * request, interrupts the thread and records a TimeoutException. A redirect, a 2xx code or 401 to
 * 403 counts as success, and a redirect target is recorded as an absolute URL. Exceptions from
 * running the request are stored in the result, not thrown.
 */
package com.pelvaro.client.authmanager.networklocation;

import android.util.Log;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;

class BeaconLocationDiscoverer implements Callable<SingleBeaconResult> {
    private HttpClient m_httpClient;
    private Beacon m_beacon;

    private int m_timeout;

    private static final String TAG = "BeaconLocationDiscoverer";

    /**
     * A null client or beacon is rejected here, so call can use both without checks.
     */
    public BeaconLocationDiscoverer(HttpClient httpClient, Beacon beacon, int timeout) {
        if (httpClient == null) {
            throw new IllegalArgumentException("httpClient");
        }

        if (beacon == null) {
            throw new IllegalArgumentException("beacon");
        }

        m_httpClient = httpClient;
        m_beacon = beacon;
        m_timeout = timeout;
    }

    public SingleBeaconResult call() throws Exception {
        final SingleBeaconResult result = new SingleBeaconResult();
        result.beacon = m_beacon;

        // HEAD asks only for the status line and headers, which is all the success check and the
        // redirect handling need.
        final HttpHead head = new HttpHead(m_beacon.url.toExternalForm());

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpResponse response = m_httpClient.execute(head);
                    if (response != null) {
                        int statusCode = response.getStatusLine().getStatusCode();
                        result.statusCode = statusCode;
                        // A beacon reached over https on host gw, port 8443, that answers with
                        // Location "/login" yields the same scheme, host and port with path
                        // /login. An absolute Location is kept as given, and a 3xx with no
                        // Location still counts as success.
                        if (statusCode >= 300 && statusCode < 400) //redirect
                        {
                            Header locationHeader = response.getFirstHeader(RedirectLocationHeader);
                            if (locationHeader != null) {
                                String redirectTo = locationHeader.getValue();
                                if (redirectTo.startsWith("/")) // it is a relative path
                                {
                                    URL redirectToUrl =
                                        new URL(m_beacon.url.getProtocol(), m_beacon.url.getHost(),
                                                m_beacon.url.getPort(), redirectTo);

                                    result.redirectLocation = new String(redirectToUrl.toExternalForm());
                                }
                                else {
                                    result.redirectLocation = redirectTo;
                                }
                            }
                            result.bStatus = true;
                        }
                        else if (statusCode >= 401 && statusCode <= 403 || (statusCode >= 200 && statusCode < 300)) {
                            result.bStatus = true; //treat as success
                        }
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Caught exception " + e.toString() + " during beacon lookup for " + m_beacon.url.toExternalForm());
                    result.e = e;
                }
            }
        });

        // Start the network thread
        t.start();

        // Wait for the network thread to finish
        try {
            // join waits at most m_timeout milliseconds, and 0 means no limit. If the thread is
            // still alive, aborting the HEAD ends the blocked execute call, and the result is
            // marked failed with a TimeoutException.
            t.join(m_timeout);
            if (t.isAlive()) {
                Log.e(TAG, "Beacon lookup for " + m_beacon.url.toExternalForm() + " timed out." + "Aborting operation");
                // mark the exception as a timeout exception
                head.abort();
                t.interrupt();
                result.bStatus = false;
                result.e = new TimeoutException();
            }
        }
        catch (InterruptedException e) {
            // If the waiting thread is itself interrupted, the result is returned as failed
            // without waiting any longer for the network thread, and no exception is recorded.
            Log.e(TAG, "Caught InterruptedException while waiting to join on network thread");
            result.bStatus = false;
        }

        return result;
    }

    private static final String RedirectLocationHeader = "location";
}
