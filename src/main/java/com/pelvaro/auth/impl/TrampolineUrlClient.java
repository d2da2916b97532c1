package com.pelvaro.auth.impl;

import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * This class assists in generating a one-time URL for a StoreConfiguration. This one-time URL can be used to launch, say,
 * a web view.
 *
 */
public class TrampolineUrlClient {

    private static final String AG_TICKETING_SERVICE_SUFFIX = "/AGServices/ticketing?";
    private static final String PREFIX_Y = "Y:";
    private static final String URL_SUFFIX = "url=";
    private static final String PLAINTEXT_CONTENT_TYPE = "text/plain";
    private final InternalRequestParams m_params;
    private final AMUrl m_url;
    private final static String SECURE_BROWSE_SUFFIX = "securebrowse=Y&";
    private final boolean m_bSecureBrowseEnabled;

    /**
     * When bSecureBrowseEnabled is true, the ticket request carries the securebrowse flag.
     */
    public TrampolineUrlClient(InternalRequestParams params, AMUrl url, boolean bSecureBrowseEnabled) {
        m_params = params;
        m_url = url;
        m_bSecureBrowseEnabled = bSecureBrowseEnabled;
    }

    /** Generate the one-time URL for the given store configuration, for direct or on gateway resources.
     * 
     * @return A one-time URL which can be used to launch e.g. a web view
     * @throws com.pelvaro.auth.exceptions.AuthManException if any stage failed.
     */
    public AMUrl generateTrampolineUrl() throws AuthManException {
        Utils.msg("TrampolineUrlClient.getOnetimeUrl starts");
        HttpResponse httpResponse = null;
        try {
            // If there is no suitable route for this store config then fail.
            StoreConfiguration store = m_params.getStore();
            Route route = m_params.getConnectivitySupport().getRouteForResource(store);
            // A missing route gets one location refresh and one retry; a second null means no
            // connectivity.
            if (route == null) {
                Utils.msg("TrampolineUrlClient.getOnetimeUrl Route was null. Trying to update network view.");
                m_params.getConnectivitySupport().updateLocationForStore(store, m_params.getOperationCanceller());
                route = m_params.getConnectivitySupport().getRouteForResource(store);
                if (route == null) {
                    Utils.msg("TrampolineUrlClient.getOnetimeUrl Route was not available.");
                    throw AuthManException.noConnectivity("Connectivity Support gave no route - no network interface?");
                }
            }
            // A direct route needs no ticket, so the original URL is returned unchanged and no
            // HTTP request is made.
            if (route.getConnectivity() == Route.Connectivity.DIRECT) {
                Utils.msg("TrampolineUrlClient.getOnetimeUrl Direct route available so returning direct URL.");
                // Direct route was available so return a Direct URL.
                return m_url;
            }
            
            // Fall through if you're using a gateway
            // Create a ticketing service URL which will contain a base-64 version of the URL we want a one-time version of.
            Gateway gw = route.getGateway();
            // A separate params object is built so the gateway setting on it is scoped to this
            // ticket request; whether it also reaches m_params depends on whether
            // getCallerParams() is shared.
            InternalRequestParams gatewayInternalRequestParams = new InternalRequestParams(m_params.getDependencies(), m_params.getCallerParams());
            gatewayInternalRequestParams.getCallerParams().setGatewayForOnGatewayResourceRequest(gw.getGatewayInfo());

            AMUrl requestTicketUrl = createTicketRequestUrl(gw);
            HttpRequestBase request = new HttpPost(requestTicketUrl.getUri());
            AuthManRequestImpl requestImpl = new AuthManRequestImpl(request, gatewayInternalRequestParams);
            // Set before the switch so the finally block can consume whichever response arrived;
            // it stays null if execute throws.
            httpResponse = requestImpl.execute();
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            Utils.msg("TrampolineUrlClient.getOnetimeUrl AG status code from response is " + statusCode);
            
            // If the status code is not 200 OK then fail - if we get a 200 OK then it will contain the Y: one-time URL.
            switch (statusCode) {
                // Only 200 with a text/plain body is accepted; every other status, including a
                // redirect, is a protocol error.
                case HttpStatus.SC_OK:
                    // Check for content type just to be sure.
                    boolean isCorrectContentType = AuthHttpUtils.responseContainsContentType(httpResponse, PLAINTEXT_CONTENT_TYPE);
                    if (!isCorrectContentType) {
                        String msg = "TrampolineUrlClient.getOnetimeUrl 200 Response received from AG but not the expected content type.";
                        Utils.msg (msg);
                        throw AuthManException.protocolError("TrampolineUrlClient.getOnetimeUrl. 200 Response received from AG but not the expected content type.");
                    }
                    // Response should be Y: followed by the generated one-time URL.
                    String trampolineUrlResponse = getResponseEntityAsString(httpResponse);
                    if (trampolineUrlResponse != null && !TextUtils.isEmpty(trampolineUrlResponse) && trampolineUrlResponse.startsWith(PREFIX_Y)){
                        String trampolineUrl = trampolineUrlResponse.substring(PREFIX_Y.length());
                        Utils.msg("TrampolineUrlClient.getOnetimeUrl Returning new ticket URL: '%s'", trampolineUrl);
                        return new AMUrl(trampolineUrl);
                    } else {
                        String msg = "TrampolineUrlClient.getOnetimeUrl failed to read response entity as string.";
                        Utils.msg(msg);
                        throw AuthManException.protocolError("TrampolineUrlClient.getOnetimeUrl. There was a problem reading the SC_OK server response");
                    }
                case HttpStatus.SC_MOVED_TEMPORARILY:
                    String msg = "TrampolineUrlClient.getOnetimeUrl. Received unexpected 302 response";
                    Utils.msg(msg);
                    throw AuthManException.protocolError(msg);
                default:
                    msg = "TrampolineUrlClient.getOnetimeUrl : Unexpected response from AG ticketing service: " + statusCode;
                    Utils.msg(msg);
                    throw AuthManException.protocolError("TrampolineUrlClient.getOnetimeUrl. Server returned " + statusCode);
            }   
        }  catch (IOException ioe) {
            throw AuthManException.systemError(ioe, "TrampolineUrlClient.getOnetimeUrl failed. See exception cause.");
        } finally {
            // Always runs, on success, on throw and on the direct-route return.
            AuthHttpUtils.consumeResponse(httpResponse);
            Utils.msg("TrampolineUrlClient.getOnetimeUrl finished");
        }
    }

    /**
     * Returns null when there is no response or no entity; the body is decoded as UTF-8.
     */
    private String getResponseEntityAsString(HttpResponse httpResponse) throws IOException {
        String body = null;
        if (httpResponse != null) {
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                byte[] bodyBytes = IOUtils.toByteArray(entity.getContent());
                body = new String(bodyBytes, "UTF-8");
            }
        }
        return body;
    }

    /**
     * Keeps only the gateway's protocol, host and port; any path or query on its ID URL is
     * dropped.
     */
    private AMUrl createTicketRequestUrl(Gateway gw) throws FormatException, MalformedURLException, UnsupportedEncodingException  {
        URL agURL = gw.getIdUrl().toURL();
        // NO_WRAP keeps the Base64 on one line, so no line break enters the query string.
        String base64EncodeUrl = Base64.encodeToString(m_url.getCanonicalUrlStr().getBytes("UTF-8"), Base64.NO_WRAP);

        // The securebrowse parameter must come before url=, giving
        // "/AGServices/ticketing?securebrowse=Y&url=<base64>".
        if (m_bSecureBrowseEnabled) {
            return new AMUrl(new URL(agURL.getProtocol(), agURL.getHost(), agURL.getPort(), AG_TICKETING_SERVICE_SUFFIX + SECURE_BROWSE_SUFFIX
                    + URL_SUFFIX + base64EncodeUrl));
        }

        return new AMUrl(new URL(agURL.getProtocol(), agURL.getHost(), agURL.getPort(), AG_TICKETING_SERVICE_SUFFIX + URL_SUFFIX + base64EncodeUrl));
    }
    
}
