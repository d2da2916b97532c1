/*
 * Turns the user's input into a URL and runs a chain of detector use cases on it, one at a time,
 * until one reports STORE_FOUND. executeUseCase resolves the URL through getURLFromAddress, which
 * caches it in mUrl, then builds the first detection request with the detector queue and calls
 * startServerDetection. That method polls the next detector and runs it on the use case handler.
 * From the detector's callback it either reports success or builds a new request from the
 * detector's response and recurses. Failures become LaunchParams.Response errors on the use case
 * callback, carrying the user input.
 */
package com.pelvaro.client.Receiver.usecases.detectors;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.DetectionInjectionFactory;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.params.DetectionParams;
import com.pelvaro.client.Receiver.params.LaunchParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.usecases.callbacks.DefaultCallBack;
import com.pelvaro.client.Receiver.usecases.callbacks.UseCaseCallBack;
import com.pelvaro.client.Receiver.util.DNSUtils;
import com.pelvaro.client.Receiver.util.PatternUtil;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.URL;
import java.util.Queue;

import org.xbill.DNS.TextParseException;

/**
 * Runs the queued store detectors one after another for the address the user entered,
 * until one of them finds a store.
 */
public class DetectionFactory extends UseCase<LaunchParams.Request, LaunchParams.Response>{


    /**
     * Cached result of getURLFromAddress; it stays null until a URL has been built, so a failed
     * resolution is tried again on the next call.
     */
    @Nullable
    private URL mUrl;
    /**
     * Runs each detector use case; its result comes back through the callback passed to execute.
     */
    private final UseCaseHandler mHandler = InjectionFactory.getUseCaseHandler();

    // Store id taken from the first request and passed on to every following detection request.
    private String storeId;
    private final String TAG = "DetectionFactory";


    @Override
    protected void executeUseCase() {

        LaunchParams.Request lRequest;
        URL url;
        lRequest = getRequest();
        // A null here means getURLFromAddress has already sent an error response, so nothing more
        // is started.
        url = getURLFromAddress(getRequest().getUserInput());

        if (url != null) {
            Queue<UseCase> queue = DetectionInjectionFactory.getDetectorsQueue();
            DetectionParams.Request request = DetectionInjectionFactory.createRequest(lRequest, url, queue);
            // Kept so the follow-up requests built in the detector callback use the same store id.
            storeId = request.getStoreIdToUseForDetection();
            startServerDetection(request);
        }

    }


    /**
     * The lock keeps the null check and the assignment of mUrl together when this is called from
     * executeUseCase and from detector callbacks.
     */
    @Nullable
    private synchronized URL getURLFromAddress(@NonNull String address) {
        if (mUrl == null) {
            boolean isEmailAddress = PatternUtil.isEmailAddress(address);
            if (isEmailAddress) {
                 String domain = address.substring(address.indexOf('@') + 1);

                try {
                    // The DNS lookup replaces the email address with a server address, which
                    // UrlUtil.getURL turns into a URL below; dnsjava throws TextParseException
                    // when the domain text cannot be parsed.
                    address = DNSUtils.getAddressFromDomain(domain);
                } catch (TextParseException e) {
                    e.printStackTrace();
                    sendErrorResponse(ErrorType.ERROR_DETECTION_DNS_LOOKUP_FAILED);
                    return mUrl;
                }
            }
            mUrl = UrlUtil.getURL(address);
            if (mUrl == null) {
                Log.w(TAG, "Cannot create URL for address: " + getRequest().getUserInput());
                // A null from UrlUtil.getURL is reported as a malformed URL and leaves the cache
                // empty.
                sendErrorResponse(ErrorType.ERROR_DETECTION_MALFORMED_URL);
                return mUrl;
            }
        }
        return mUrl;
    }

    private void startServerDetection(@NonNull DetectionParams.Request request) {

        final Queue<UseCase> queue = request.getQueue();
        // Each round removes one detector from the request's queue before running it; an empty
        // queue ends detection with ERROR_DETECTION_CANNOT_DETECT_SERVER.
        final UseCase useCase = queue.poll();

        if (useCase == null) {
            Log.w(TAG, "No More Store detectors bailing out");
            sendErrorResponse(ErrorType.ERROR_DETECTION_CANNOT_DETECT_SERVER);
        }
        else if (!CitrixApplication.getInstance().isNetworkConnected()) {
            // No Network
            Log.w(TAG, "No Network !!! ");
            // The detector polled above is not run and is not put back.
            sendErrorResponse(ErrorType.ERROR_NO_NETWORK);
        }
        else {


            mHandler.execute(useCase, request, new UseCaseCallBack<DetectionParams.Response>(new DefaultCallBack() {
                @Override
                public void handleResponse (@NonNull DetectionParams.Response response){
                    // Only STORE_FOUND ends detection with success; every other result leads to
                    // another round.
                    if (response.getResult() == ResponseType.STORE_FOUND) {
                        // create Response for Launch parameters.
                        LaunchParams.Response lResponse = DetectionInjectionFactory.createResponse(response);
                        getUseCaseCallback().onSuccess(lResponse);
                    }
                    else if(response.getResult() == ResponseType.GATEWAY_PNAORWI) {
                        // Removes one more detector from this queue before the next round, so
                        // after GATEWAY_PNAORWI the detector that would run next is skipped.
                        queue.poll();
                        final URL u = getURLFromAddress(getRequest().getUserInput());
                        if (u == null) {
                            sendErrorResponse(ErrorType.ERROR_DETECTION_MALFORMED_URL);
                        }
                        else {
                            // The next request is built from this detector's response together
                            // with the remembered storeId.
                            DetectionParams.Request request = DetectionInjectionFactory.createRequest(u, response, storeId);
                            startServerDetection(request);
                        }
                    }
                    else {
                        // NONE_FOUND, GATEWAY_FOUND and every other result take this path, reusing
                        // the cached URL.
                        final URL u = getURLFromAddress(getRequest().getUserInput());
                        if (u == null) {
                            sendErrorResponse(ErrorType.ERROR_DETECTION_MALFORMED_URL);
                        }
                        else {
                            DetectionParams.Request request = DetectionInjectionFactory.createRequest(u, response, storeId);
                            startServerDetection(request);
                        }

                    }
                }

                @Override
                public void reportError(@NonNull DetectionParams.Response response) {
                    // A detector error ends the chain; its error and user input are passed on
                    // unchanged.
                    sendErrorResponse(response.getError(), response.getUserInput());
                }
            }));
        }

    }

    private void sendErrorResponse(@NonNull ErrorType errorType) {
        sendErrorResponse(errorType, getRequest().getUserInput());
    }

    private void sendErrorResponse (@NonNull ErrorType error, @NonNull String userInput){
        LaunchParams.Response response =  new LaunchParams.Response(error, userInput);
        getUseCaseCallback().onError(response);
    }
}
