/*
 * Registers a demo through the injected demo service after checking for a network connection, and
 * reports the result through the use case callback. A response counts as success only when its
 * result is not DEMO_REGISTRATION_FAILED and it carries no error.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import android.util.Log;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.usecases.UseCase;

public class RegisterDemo extends UseCase<StoreParams.DemoParams.Request, StoreParams.DemoParams.Response> {
  private static final String TAG = "RegisterDemo";

  @Override
  protected void executeUseCase() {
    // Without a connection the service is never called and ERROR_NO_NETWORK is sent.
    if (!CitrixApplication.getInstance().isNetworkConnected()) {
      Log.w(TAG, "No Network !!! ");
      sendErrorResponse(ErrorType.ERROR_NO_NETWORK);
    } else {
      IApiService.DemoApi registerDemo = StoreInjectionFactory.getRegisterDemoService();
      StoreParams.DemoParams.Response response = registerDemo.executeRequest(getRequest());
      // A failed result is sent as an error even if getError is null. Any other result still
      // becomes an error when getError is non-null.
      if (response.getResult() == ResponseType.DEMO_REGISTRATION_FAILED) {
        sendErrorResponse(response.getError());
      } else {
        if (response.getError() != null) {
          sendErrorResponse(response.getError());
        } else {
          sendSuccessResponse(response);
        }
      }
    }

  }

  private final void sendSuccessResponse(StoreParams.DemoParams.Response response) {
    getUseCaseCallback().onSuccess(response);
  }

  private void sendErrorResponse(ErrorType errorType) {
    // Error responses carry the request's user input along with the type.
    StoreParams.DemoParams.Response error = new StoreParams.DemoParams.Response(errorType, getRequest().getUserInput());
    getUseCaseCallback().onError(error);
  }
}
