/*
 * Probes one beacon URL with an HTTP HEAD request and reports whether a web server answered,
 * packing the outcome into a SingleBeaconResult. call() runs the request on a worker thread and
 * waits up to the timeout. If the worker is still running after that, the request is aborted and
 * the result is marked failed with a TimeoutException. Any 2xx, 3xx, 401, 402 or 403 status counts
 * as reachable. A host-relative redirect target is resolved against the beacon's own host.
 */
package com.pelvaro.auth.impl.network;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.impl.AuthHttpUtils;
import com.pelvaro.auth.impl.Utils;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.protocol.BasicHttpContext;

/**
 * This class represents the single task network
 * used to determine location using a single beacon.
 */
class BeaconLocationDiscoverer implements Callable<SingleBeaconResult> {

    private BeaconInfo m_beacon;
    private HttpClient m_httpClient;
    /**
     * Milliseconds handed to Thread.join in call(); a value of zero there means waiting without
     * any limit.
     */
    private int m_timeout;
    /**
     * HttpClient matches header names without regard to case, so this also finds a "Location"
     * header.
     */
    private static final String RedirectLocationHeader = "location";

    /**
     * Null client or beacon is rejected at once; the timeout is not range-checked.
     */
    public BeaconLocationDiscoverer(HttpClient httpClient, BeaconInfo beacon, int timeout) {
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

    /**
     * Network exceptions are caught on the worker thread and stored in result.e, so the completion
     * service receives a normal result rather than an ExecutionException.
     */
    public SingleBeaconResult call() throws Exception {
        // Shared between the worker thread, which fills it in, and this thread, which reads and
        // returns it after the join.
        final SingleBeaconResult result = new SingleBeaconResult();
        result.beacon = m_beacon;
        final HttpHead head = new HttpHead(m_beacon.getUrl().getCanonicalUrlStr());
        Thread networkThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // A fresh BasicHttpContext per request keeps concurrent probes that share one
                    // HttpClient from sharing context state.
                    HttpResponse response = m_httpClient.execute(head, new BasicHttpContext());
                    if (response != null) {
                        int status = response.getStatusLine().getStatusCode();
                        result.statusCode = status;
                        if (status >= 300 && status < 400) {
                            Header header = response.getFirstHeader(RedirectLocationHeader);
                            if (header != null) {
                                String redirect = header.getValue();
                                // A value such as "/login" is joined to the beacon URL's host
                                // through AuthHttpUtils; an absolute value is stored exactly as
                                // the server sent it.
                                if (redirect.startsWith("/")) {
                                    AMUrl relativeUrl = AuthHttpUtils.constructUrlFromHostRelativePath(m_beacon.getUrl(), redirect);
                                    result.redirectLocation = relativeUrl.getCanonicalUrlStr();
                                } else {
                                    result.redirectLocation = redirect;
                                }
                            }
                            // redirect should be treated as a success because it indicates that 
                            // indeed there is a webserver
                            result.bStatus = true;
                        } else if ((status >= 401 && status <= 403) || (status >= 200 && status < 300)) {
                            // 401, 402, 403 should be treated as successful beacon lookups
                            result.bStatus = true;
                        }
                    } 
                } catch (Exception e) {
                    Utils.amLog("Caught exception " + e.toString() + " during beacon lookup for " + m_beacon.getUrl().getCanonicalUrlStr());
                    result.e = e;
                }
            }
        });

        networkThread.start();
        try {
            // Blocks at most m_timeout milliseconds; isAlive() afterwards tells a finished probe
            // from a hung one.
            networkThread.join(m_timeout);
            if (networkThread.isAlive()) {
                Utils.amLog("Beacon lookup for " + m_beacon.getUrl().getCanonicalUrlStr() + " timed out." + 
                		"Aborting operation");
                // Aborting the request unblocks the worker's socket I/O, which a thread interrupt
                // alone does not do for blocking sockets.
                head.abort();
                networkThread.interrupt();
                // Setting both flags makes the discovery loop file this beacon under failures.
                result.bStatus = false;		
                result.e = new TimeoutException();
            } 
        } catch (InterruptedException ie) {
        	// Reached when this pooled thread is interrupted, for example by Future.cancel(true);
        	// the result is returned as a failure, with e left as the worker set it.
        	Utils.amLog("Caught InterruptedException while waiting to join on network thread" );
        	result.bStatus = false;
        }

        return result;
    }
}
