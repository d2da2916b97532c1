/*
 * Base class for store API use cases. It refuses to run without a network connection and otherwise
 * hands control to the subclass's executeDocumentDownload. Subclasses report their outcome through
 * these shared helpers, which pass responses straight to the use case callback.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import android.util.Log;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.usecases.UseCase;

abstract class BaseStoreApi extends UseCase<StoreParams.ApiParams.Request, StoreParams.ApiParams.Response> {
  private static final String TAG = "ApiDownloader";

  @Override
  protected void executeUseCase() {
    // With no connection, ERROR_NO_NETWORK is sent and the subclass is never called.
    if (!CitrixApplication.getInstance().isNetworkConnected()) {
      Log.w(TAG, "No Network !!! ");
      sendErrorResponse(ErrorType.ERROR_NO_NETWORK);
    } else {
      executeDocumentDownload();
    }
  }

  /**
   * Builds the error response from the type and the request's user input.
   */
  protected void sendErrorResponse(ErrorType errorType) {
    StoreParams.ApiParams.Response error = new StoreParams.ApiParams.Response(errorType, getRequest().getUserInput());
    getUseCaseCallback().onError(error);
  }

  /**
   * This overload forwards a ready-made Ajax response unchanged to onError.
   */
  protected void sendErrorResponse(StoreParams.AjaxParams.Response error) {
    getUseCaseCallback().onError(error);
  }

  /**
   * The overloads for three response types each forward unchanged to onSuccess; being final,
   * subclasses cannot change how results are delivered.
   */
  protected final void sendSuccessResponse(StoreParams.ApiParams.Response response) {
    getUseCaseCallback().onSuccess(response);
  }

  protected final void sendSuccessResponse(StoreParams.ResourceParams.Response response) {
    getUseCaseCallback().onSuccess(response);
  }

  protected final void sendSuccessResponse(StoreParams.AjaxParams.Response response) {
    getUseCaseCallback().onSuccess(response);
  }

  protected abstract void executeDocumentDownload();

  private class ADCanceller extends DefaultCanceller implements AMParams.AMCanceller {
  }
}
