/*
 * Fetches the web configuration through the web config service and reports one outcome to the base
 * class callbacks. Success needs a result other than WEB_CONFIG_NOT_FOUND, no error, and a
 * storefront-type store that reports both a web config and a user name after the call.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

public class SFWebConfigDownloader extends BaseStoreApi {

    @Override
    protected void executeDocumentDownload() {

            IApiService.StoreApi webConfigApi = StoreInjectionFactory.getSFWebConfigService();
            StoreParams.ApiParams.Response response = webConfigApi.executeRequest(getRequest());

            if (response.getResult() == ResponseType.WEB_CONFIG_NOT_FOUND) {
                sendErrorResponse(response.getError());
            } else if(response.getError() != null){
                    sendErrorResponse(response.getError());
            }
            else{
                CitrixStoreFront citrixStoreFront = null;
                if(getRequest().getStore() instanceof CitrixStoreFront){
                    citrixStoreFront = (CitrixStoreFront) getRequest().getStore();
                }
                // Both store checks must pass. Example: a store with a web config but no user name
                // still fails with ERROR_SF_WEB_CONFIG_SERVICE_RETURN_NULL_WITHOUT_ERROR, and
                // unlike the other downloaders nothing is logged first.
                if(citrixStoreFront != null && citrixStoreFront.haveWebConfig() && citrixStoreFront.haveUserName()) {
                    sendSuccessResponse(response);
                }
                else{
                    sendErrorResponse(ErrorType.ERROR_SF_WEB_CONFIG_SERVICE_RETURN_NULL_WITHOUT_ERROR);
                }
            }
    }
}
