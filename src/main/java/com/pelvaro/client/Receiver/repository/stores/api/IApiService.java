/*
 * Contracts for the service kinds in this package: each takes one request type and returns its
 * matching response type. AccountsApiService and CasTicketService implement StoreApi, so callers
 * depend only on executeRequest.
 */
package com.pelvaro.client.Receiver.repository.stores.api;

import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.params2.DetailedResponse;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;
import app.params2.SessionRequest;

import com.pelvaro.client.Receiver.params.StoreParams;

public interface IApiService {

    interface ResourceApi{
        MessageResponse addResource(ResourceStoreRequest request);

    }

    interface AjaxApi {
        DetailedResponse executeRequest(SessionRequest request);
    }
    interface StoreApi {
        BaseResponse executeRequest(BaseRequest request);
    }
    interface DemoApi {
        StoreParams.DemoParams.Response executeRequest(StoreParams.DemoParams.Request request);
    }
}
