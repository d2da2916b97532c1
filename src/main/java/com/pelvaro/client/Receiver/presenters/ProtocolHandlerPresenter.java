/*
 * Handles a protocol URL opened from a browser by parsing it into parameters and running the
 * action it names. A "detect" action posts version and status fields with the URL's ticket to a
 * detection endpoint and then closes the handling screen. A "launch" action posts the ticket to a
 * file endpoint, records launch metrics, and hands the returned body and the store host to the
 * view. Every call builds a fresh codec and poster through protected factory methods, which a
 * subclass can override to supply other implementations.
 */
package com.pelvaro.client.Receiver.presenters;

import app.analytics.AnalyticsTracker;
import resources.ResourceIds;

import android.net.Uri;

import com.pelvaro.client.Receiver.ProtocolHandler.ProtocolHandlerException;
import com.pelvaro.client.Receiver.contracts.ProtocolHandlerContract;
import com.pelvaro.client.Receiver.contracts.ProtocolHandlerView;
import com.pelvaro.client.Receiver.ui.activities.ProtocolHandlerActivity;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.module.vd.euem.EuemUtils;

import flags.FeatureFlags;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Objects;

import receiver.protocol.DefaultResponsePoster;
import receiver.protocol.PostResult;
import receiver.protocol.ProtocolUrlCodec;
import receiver.protocol.ResponsePoster;
import receiver.protocol.UrlCodec;

public class ProtocolHandlerPresenter implements ProtocolHandlerContract {

    private final ProtocolHandlerView view;

    public ProtocolHandlerPresenter(ProtocolHandlerView protocolHandlerView) {
        view = protocolHandlerView;
    }

    /**
     * Create the client that posts requests to the server
     *
     * @return an instance of a {@link ResponsePoster} object
     */
    protected ResponsePoster createHttpClient() {
        return new DefaultResponsePoster();
    }

    /**
     * Create the codec that parses and builds protocol URLs
     *
     * @return an instance of an {@link UrlCodec} object
     */
    protected UrlCodec createUrlBuilder() {
        return new ProtocolUrlCodec();
    }


    /**
     * The returned value is sent as the hdxVersion field of the detection post.
     */
    protected String getHdxVersion() {
        return AndroidUtil.getAppVersionName();
    }

    /**
     * Parse the protocol URL and run the detect or launch action it names
     */
    @Override
    public void handleProtocolUrl(String protocolUrl) throws ProtocolHandlerException, UnsupportedEncodingException {
        UrlCodec urlCodec = createUrlBuilder();
        ResponsePoster resClient = createHttpClient();
        HashMap phParams;
        String action = null;

        // transform the URL into parameters for the parser
        phParams = urlCodec.parseReceiverUrl(protocolUrl);

        // A missing action is logged and nothing is posted; a non-String value would fail the cast
        // with ClassCastException.
        if (phParams.get("action") != null) {
            action = (String) phParams.get("action");
        }

        if (action != null) {
            if (action.equals("detect")) {
                postHdxDetectionStatus(phParams, urlCodec, resClient);
                // Only a ProtocolHandlerActivity view is finished, so other ProtocolHandlerView
                // implementations stay open after detection.
                if (view instanceof ProtocolHandlerActivity) // close protocol_handler and go back to browser
                {
                    view.finishProtocolHandling();
                }
            } else if (action.equals("launch")) {
                // Null when the post failed or no endpoint URL was built; the null is still passed
                // on to the view below.
                String ica = requestIcaFromServer(phParams, urlCodec, resClient);
                // The file endpoint is built a second time here only to read its host, which is
                // what the view receives as the store host.
                String storeUrl = urlCodec.buildIcaFileEndpoint(phParams, urlCodec.getBasePath()).getUrl();
                String storeHost = Uri.parse(storeUrl).getHost();

                EuemUtils euemUtils = EuemUtils.INSTANCE;
                // Metrics from a previous launch are cleared and the launch type is set before the
                // timestamp below is recorded.
                euemUtils.clearPreviousmetricSetLaunchTypeMetric(EuemUtils.LaunchType.Browser_Protocol_Handler);
                // Wall-clock time in milliseconds since the epoch, stored as a decimal string.
                String IFCT = String.valueOf(System.currentTimeMillis());

                euemUtils.setIFCTMetric(IFCT);

                String icaWithEuemDataString = ica;
                // Metrics are written into the body only when a body was received and the feature
                // flag is on; otherwise the body reaches the view unchanged.
                if (icaWithEuemDataString != null)
                    if (FeatureFlags.getInstance().isEnabled(ResourceIds.euemMetricsInIca)) {
                        icaWithEuemDataString = euemUtils.writeEuemMetricsToIca(euemUtils.getEuemMetrics(), icaWithEuemDataString);
                    }


                view.handleProtocolAction(icaWithEuemDataString, storeHost);

            } else {
                // Unknown actions are only logged; the view gets no callback.
                logError("executeProtocolHandler: Unknown action");
            }
        } else {
            logError("executeProtocolHandler: action argument in parameter block was null");
        }
    }

    @Override
    public void showProtocolPrompt(ProtocolHandlerActivity activity, String configUrl) {
        // A new NativeStoreDetection is created for the given activity on every call.
        new NativeStoreDetection(activity).handleOpenUrl(configUrl);
    }

    /**
     * Send the HDX detection status to server
     *
     * @throws ProtocolHandlerException
     */
    private void postHdxDetectionStatus(HashMap phParams, UrlCodec urlCodec, ResponsePoster resClient) throws ProtocolHandlerException {
        HashMap postparams = new HashMap();

        // The first four values are fixed for every detection post; only the version comes from
        // the app.
        postparams.put("protocolVersion", "1");
        postparams.put("hdxVersion", getHdxVersion());
        postparams.put("hdxIsPassthrough", "False");
        postparams.put("hdxIsPassthroughVariable", "False");
        // A URL without a ticket throws NullPointerException here, before anything is sent.
        postparams.put("ticket", (String) Objects.requireNonNull(phParams.get("ticket")));

        String postData;
        postData = urlCodec.encodeQuery(postparams);

        // Build the endpoint and fallback endpoint of the StoreFront
        ProtocolUrlCodec.Endpoint httpReponseUrl = urlCodec.buildDetectionEndpoint(phParams, urlCodec.getBasePath());

        // With no endpoint URL the post is skipped and only an error is logged; no exception
        // reaches the caller.
        if (httpReponseUrl.getUrl() != null) {
            // The staTicket parameter is passed as found, possibly null, together with the
            // fallback URL for the poster.
            PostResult response = resClient.post(httpReponseUrl.getUrl(), postData, (String) phParams.get("staTicket"), httpReponseUrl.getFallbackUrl());
            // Only status 200 counts as success; any other code, including other 2xx codes, is
            // logged as a failure with the response body.
            if (response.getStatusCode() == 200) {
                AnalyticsTracker.getInstance().trackEvent("Auto_Launch_Ica", "Action", "Detect");
                logInfo("PostHdxDetectionStatus: Client Detection successful, Status:" + response.getBody());
            } else {
                logError("PostHdxDetectionStatus: Client detection failed:" + response.getBody());
            }
        } else {
            logError("PostHdxDetectionStatus: Response URL is null.");
        }
    }

    /**
     * Request ICA file from server
     *
     * @return the ICA file content, or null when the request failed
     * @throws ProtocolHandlerException
     */
    private String requestIcaFromServer(HashMap phParams, UrlCodec urlCodec, ResponsePoster resClient) throws ProtocolHandlerException {
        HashMap postparams = new HashMap();
        String icaData = null;

        // Only the ticket is posted; as with detection, a missing ticket throws
        // NullPointerException before any request.
        postparams.put("ticket", (String) Objects.requireNonNull(phParams.get("ticket")));

        String postData;
        postData = urlCodec.encodeQuery(postparams);
        // Build the endpoint and fallback endpoint of the StoreFront
        ProtocolUrlCodec.Endpoint httpReponseUrl = urlCodec.buildIcaFileEndpoint(phParams, urlCodec.getBasePath());

        if (httpReponseUrl.getUrl() != null) {
            PostResult response = resClient.post(httpReponseUrl.getUrl(), postData, (String) phParams.get("staTicket"), httpReponseUrl.getFallbackUrl());
            // The body is kept only on status 200, so every other outcome returns null.
            if (response.getStatusCode() == 200) {
                AnalyticsTracker.getInstance().trackEvent("Auto_Launch_Ica", "Action", "Launch");
                logInfo("requstIcaFromServer: Get Ica file from server is successful.");
                icaData = response.getBody();
            } else {
                logError("requstIcaFromServer: Get Ica file from server has failed:" + response.getBody());
            }
        } else {
            logError("PostHdxDetectionStatus: Response URL is null.");
        }

        return icaData;
    }

    /**
     * Writes error log messages to the log.
     *
     * @param errMsg The message you would like logged
     */
    void logError(String errMsg) {
        AppLogger.info("PHPresenter", errMsg);
    }

    /**
     * Writes information log messages to the log.
     *
     * @param infoMsg The message you would like logged
     */
    void logInfo(String infoMsg) {
        AppLogger.warn("PHPresenter", infoMsg);
    }

}
