/*
 * Downloads the web cache for a store. A resource request built by StoreInjectionFactory goes
 * through the web cache service's addResource. Success needs a result other than
 * WEB_CACHE_NOT_FOUND, no error, and a storefront-type store that reports a web cache after the
 * call.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import android.util.Log;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

public class SFWebCacheDownloader extends BaseStoreApi {

    private static final String TAG = "WebCacheDownloader";
    @Override
    protected void executeDocumentDownload() {

        IApiService.ResourceApi webCacheApi = StoreInjectionFactory.getSFWebCacheService();
        StoreParams.ResourceParams.Request resourceParamsRequest = StoreInjectionFactory.createResourceParamsRequest(getRequest());
        StoreParams.ResourceParams.Response response = webCacheApi.addResource(resourceParamsRequest);

        // The not-found check comes first, so that result fails with the response's own error
        // value.
        if(response.getResult() == ResponseType.WEB_CACHE_NOT_FOUND){
            sendErrorResponse(response.getError());
        }
        else if(response.getError() != null){
            sendErrorResponse(response.getError());
        }
        else{
            CitrixStoreFront citrixStoreFront = null;

            if(getRequest().getStore() instanceof CitrixStoreFront){
                citrixStoreFront = (CitrixStoreFront) getRequest().getStore();
            }

            // Example: there is no error, but haveWebCache() is false, or the store is another
            // type. The request is logged under WebCacheDownloader and
            // ERROR_SF_WEB_CACHE_SERVICE_RETURN_NULL_WITHOUT_ERROR is sent.
            if(citrixStoreFront != null && citrixStoreFront.haveWebCache()) {
                sendSuccessResponse(response);
            }
            else{
                Log.i(TAG, getRequest().toString());
                sendErrorResponse(ErrorType.ERROR_SF_WEB_CACHE_SERVICE_RETURN_NULL_WITHOUT_ERROR);
            }
        }
    }
}
