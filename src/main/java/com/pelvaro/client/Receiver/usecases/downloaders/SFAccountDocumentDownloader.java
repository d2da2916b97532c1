/*
 * Fetches the accounts document through the injected account service, after BaseStoreApi has
 * confirmed a network connection. Success depends not only on the response but also on the
 * request's store, which must be a CitrixServer that reports haveAccountDocument.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import android.util.Log;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.stores.CitrixServer;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

public class SFAccountDocumentDownloader extends BaseStoreApi {

  private static final String TAG = "AccDocument";

  @Override
  protected void executeDocumentDownload() {

    IApiService.StoreApi accountsService = StoreInjectionFactory.getAccountService();
    StoreParams.ApiParams.Response response = accountsService.executeRequest(getRequest());

    // ACCOUNTS_DOCUMENT_NOT_FOUND and any non-null error both go to onError with the response's
    // own error.
    if (response.getResult() == ResponseType.ACCOUNTS_DOCUMENT_NOT_FOUND) {
      sendErrorResponse(response.getError());
    } else {
      if (response.getError() != null) {
        sendErrorResponse(response.getError());
      } else {
        CitrixServer store = null;
        if (getRequest().getStore() instanceof CitrixServer) {
          store = (CitrixServer) getRequest().getStore();
        }

        // A response with no error still fails when the request's store is not a CitrixServer or
        // has no account document; the request is logged and a dedicated error is sent.
        if ((store == null) || (!store.haveAccountDocument())) {
          Log.i(TAG, getRequest().toString());
          sendErrorResponse(ErrorType.ERROR_ACCOUNTS_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR);
        } else {
          sendSuccessResponse(response);
        }
      }
    }

  }

}
