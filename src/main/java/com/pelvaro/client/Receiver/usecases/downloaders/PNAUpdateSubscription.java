/*
 * Adds a resource subscription through the injected PNA subscription service, after BaseStoreApi
 * has confirmed a network connection. The request must actually be a ResourceParams request;
 * otherwise a type error is sent and the service is never called.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

public class PNAUpdateSubscription extends BaseStoreApi {
  private static final String TAG = "PNAUpdateSubscription";

  @Override
  protected void executeDocumentDownload() {
    StoreParams.ResourceParams.Request request = getResourceRequest();

    IApiService.ResourceApi resourceService = StoreInjectionFactory.getPNASubscriptionService();

    // A null request means getResourceRequest has already sent the type error, so nothing more is
    // reported.
    if (request != null) {
      StoreParams.ResourceParams.Response response = resourceService.addResource(request);
      // Whatever the service returns is reported as success.
      sendSuccessResponse(response);
    }
  }

  @Nullable
  private StoreParams.ResourceParams.Request getResourceRequest() {

    StoreParams.ResourceParams.Request request = null;

    // The use case is typed on ApiParams requests, so the subtype is checked at run time before
    // the cast.
    if (!(getRequest() instanceof StoreParams.ResourceParams.Request)) {
      sendErrorResponse(ErrorType.ERROR_SF_ICA_REQUEST_TYPE_INCORRECT);
    } else {
      request = (StoreParams.ResourceParams.Request) getRequest();
    }
    return request;
  }

}
