/*
 * Asks the auth manager whether the request URL is a gateway and, when it is, registers a server
 * reached through that gateway and fetches the gateway's discovery document. executeUseCase runs
 * the detection and then getDiscoverUri. The two share the mError field, which getDiscoverUri sets
 * on failure and the caller checks right after. The outcome is NONE_FOUND, GATEWAY_FOUND with the
 * discovery string set on the gateway, GATEWAY_PNAORWI when the discovery page does not exist, or
 * an error response.
 */
package com.pelvaro.client.Receiver.usecases.detectors;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.DetectionParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.IAuthManager;
import com.pelvaro.client.Receiver.repository.http.CHttpGet;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.CitrixServer;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.URI;
import java.net.URL;

/**
 * Detects whether the request URL is a gateway and, if so, fetches its discovery string.
 */
public class GateWayDetector extends UseCase<DetectionParams.Request, DetectionParams.Response> {

    private final String TAG = "GWDetector";
    /**
     * Error from an auth manager call; null means no call has failed so far.
     */
    private ErrorType mError;
    /**
     * A single canceller is put on the params and so goes with both auth manager calls.
     */
    private final GWCanceller mCanceller;


    public GateWayDetector() {
        mError = null;
        mCanceller = new GWCanceller();
    }

    @Override
    protected void executeUseCase() {

        Gateway gateway = null;
        URL url = getRequest().getUrl();
        IAuthManager am = InjectionFactory.getAuthManager();

        IStoreRepository storeRepository = StoreInjectionFactory.getStoreRepository();

        AMParams.AMRequestParams params = new AMParams.AMRequestParams();
        params.setStoreId(getRequest().getStoreIdToUseForDetection());
        params.setOperationCanceller(mCanceller);
        try {
            // A null result without an exception means the URL is not a gateway and leads to
            // NONE_FOUND.
            gateway = am.detectGateway(params, url);
        } catch (AMException e) {
            e.printStackTrace();
            // The auth manager maps its own exception to the ErrorType that is reported.
            mError = am.getErrorType(e);
        }

        if (mError == null) {
            DetectionParams.Response response;
            if (gateway != null) {
                // Server labelled with the user input and marked as reached via the gateway,
                // registered under the user input before the discovery request is made.
                CitrixServer cs = new CitrixServer(getRequest().getUserInput(),getRequest().getUrl(),getRequest().getStoreIdToUseForDetection());
                cs.setDefaultGateway(gateway);
                cs.setViaGateway(true);
                storeRepository.addDetectionStore(getRequest().getUserInput(), cs);

                // Reuses params, so the discovery request keeps the store id and the canceller set
                // above.
                String discover = getDiscoverUri(gateway, am, params);
                if (mError != null) {
                    if (ErrorType.ERROR_AUTHMAN_PROTOCOL_EXCEPTION_PAGE_NOT_FOUND == mError) {
                        // No discovery page: report the gateway without a discovery string
                        // so the remaining detectors still run.
                        response = new DetectionParams.Response(ResponseType.GATEWAY_PNAORWI, getRequest());
                        response.setGateway(gateway);
                        getUseCaseCallback().onSuccess(response);
                        return;
                    }
                    sendErrorResponse(mError, getRequest().getUserInput());
                    return;
                }
                if (discover == null) {
                    sendErrorResponse(ErrorType.ERROR_GATEWAY_DETECTION_DISCOVERY_STRING_NULL_NO_ERROR, getRequest().getUserInput());
                    return;
                }
                // The discovery string is stored on the same gateway object that goes into the
                // GATEWAY_FOUND response.
                gateway.setDiscover(discover);
                response = new DetectionParams.Response(ResponseType.GATEWAY_FOUND, getRequest());
                response.setGateway(gateway);
            } else {
                response = new DetectionParams.Response(ResponseType.NONE_FOUND, getRequest());
            }
            getUseCaseCallback().onSuccess(response);
        }
        else {
            sendErrorResponse(mError, getRequest().getUserInput());
        }

    }



         private String getDiscoverUri(@NonNull Gateway gateway, @NonNull IAuthManager am, @NonNull AMParams.AMRequestParams params) {
         // Puts the gateway's info on the shared params before the discovery request is made.
         params.setGatewayForOnGatewayResourceRequest(gateway.getInfo());
        // The discovery URI is derived from the gateway URL by UrlUtil.getGatewayDiscovery.
        URI uri = UrlUtil.getGatewayDiscovery(gateway.getUrl());
        CHttpGet httpGet = new CHttpGet(uri);
        String discover = null;
        try {
            discover = am.getGatewayDiscoveryDocument(params, httpGet);
        } catch (AMException e) {
            e.printStackTrace();
            mError = am.getErrorType(e);
            return null;
        }

        // An empty document counts as missing: mError becomes
        // ERROR_GATEWAY_DETECTION_DISCOVERY_STRING_NULL and null is returned.
        if (discover == null || discover.isEmpty()) {
            mError = ErrorType.ERROR_GATEWAY_DETECTION_DISCOVERY_STRING_NULL;
            discover = null;
        }

        return discover;
    }

    public void sendErrorResponse (@NonNull ErrorType error, @NonNull String userInput){
        DetectionParams.Response response =  new DetectionParams.Response(error, getRequest().getUserInput());
        getUseCaseCallback().onError(response);
    }

    /**
     * Adds no members; it gives the detector a canceller of the auth manager's canceller type
     * built on DefaultCanceller.
     */
    private class GWCanceller extends DefaultCanceller implements AMParams.AMCanceller{

    }
}
