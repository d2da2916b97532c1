/*
 * Sends a web authentication request through the service from StoreInjectionFactory. The response
 * is forwarded as success unless its result is WEB_AUTH_FAILED or it carries an error. No store
 * state is checked.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

public class SFWebAuthenticator extends BaseStoreApi {

    @Override
    protected void executeDocumentDownload() {

            IApiService.StoreApi authApi = StoreInjectionFactory.getSFWebAuthService();
            StoreParams.ApiParams.Response response = authApi.executeRequest(getRequest());

            // WEB_AUTH_FAILED is tested before the error field and forwards whatever error the
            // response holds.
            if (response.getResult() ==  ResponseType.WEB_AUTH_FAILED) {
                sendErrorResponse(response.getError());
            } else if(response.getError() != null){
                    sendErrorResponse(response.getError());
            }
            else{
                sendSuccessResponse(response);
            }
    }
}
