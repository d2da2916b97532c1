/*
 * Launches a named resource from a saved store. It looks up the store record by address, builds a
 * resource request around a store use case and runs it through the injected UseCaseHandler. On
 * success, the response message goes to the view's logErrorDetails together with the address, the
 * domain and the launch timestamp. On failure, the current error is dismissed and the response's
 * error type, or a null-resource error when it has none, is shown. The use case is held in a field
 * and replaced only for StoreFront stores.
 */
package com.pelvaro.client.Receiver.presenters;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.ErrorReportingView;
import com.pelvaro.client.Receiver.contracts.LaunchCallback;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository.UserStoreInput;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.util.Date;

import app.factory.ServiceFactory2;

import app.params2.BaseResponse;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;

import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;

public class FtaAppsLaunchPresenter implements LaunchCallback {
  IStoreRepository storeRepository;
  private final UseCaseHandler useCaseExecutor;
  private final ErrorReportingView view;
  /**
   * Starts null; launchIcaSession sets it when the looked-up store is a StoreFront store, and
   * otherwise it keeps its earlier value.
   */
  UseCase useCase;

  public FtaAppsLaunchPresenter(UseCaseHandler useCaseExecutor, ErrorReportingView view) {
    this.useCase = null;
    // The store repository comes from ServiceFactory2 rather than from the constructor arguments.
    this.storeRepository = ServiceFactory2.createStoreRepository();
    this.view = view;
    this.useCaseExecutor = useCaseExecutor;
  }

  /*
   * Launch the resource from the storename
   */
  @Override
  public void launchIcaSession(final String address, String resourceName, final String domain) {
    // An address with no saved record ends the call without any message to the view.
    UserStoreInput userInput = storeRepository.getRecord(address);
    if (userInput != null) {
      Store store = userInput.getStore();
      if ((address == null) || (resourceName == null)) {
        view.showError(ErrorType.ERROR_SF_STORE_NULL);
      } else {
        if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
          useCase = ServiceFactory2.createSfIcaDownloader();
        }
        // The request wraps a store use case built from the same use case, the record's user input
        // and its store; resourceName is then stored through setUserName.
        ResourceStoreRequest resource = ServiceFactory2.createResourceRequest(
            ServiceFactory2.createStoreUseCase(useCase, userInput.getUserInput(), store));
        resource.setUserName(resourceName);
        useCase.clearCancel();

        // Captured before execution, so the success path reports when the launch started, in
        // milliseconds since the epoch.
        final long launchTime = new Date().getTime();

        useCaseExecutor.execute(
            useCase,
            resource,
            new CallbackAdapter(
                new ResponseCallback<MessageResponse, MessageResponse>() {
                  @Override
                  public void handleResponse(MessageResponse response) {
                    AppLogger.warn("FTAAppsLaunchPresenter", "ICA file obtained");
                    view.logErrorDetails(response.getMessage(), address, domain, launchTime);
                  }

                  @Override
                  public void reportError(BaseResponse response) {
                    view.dismissError();
                    ErrorType error = response.getErrorType();
                    // Falls back to ERROR_SF_ICA_RESOURCE_NULL, so a failure always shows some
                    // error.
                    if (error != null) {
                      view.showError(error);
                    } else {
                      error = ErrorType.ERROR_SF_ICA_RESOURCE_NULL;
                      view.showError(error);
                    }
                  }
                }));
      }
    }
  }
}
