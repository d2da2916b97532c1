/*
 * Tests whether the request leads to a cloud store by creating a store through the interactor and
 * running the interactor's store use case. executeUseCase builds the store and its session
 * request, saves the store under the user input and runs the use case; the result is STORE_FOUND
 * only for an accounts document on a roaming store. Every other outcome, including errors, is
 * reported as a NONE_FOUND success, and each reporting path releases the store from the
 * repository. When the interactor gives no handler, nothing is saved or reported.
 */
package app.detect;

import app.factory.ServiceLocator;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.interactor.InteractorFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLogger;
import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;
import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.params2.ConnectionRequest;
import app.params2.FullResponse;

public class StoreDetector extends UseCase {
   private InteractorFactory interactor;
   /**
    * Set by createCloudStore and protected, so subclasses read the same store.
    */
   protected Store store;

   public StoreDetector() {
      interactor = ServiceLocator.createInteractor();
   }

   /**
    * Both arguments are ignored: failures are logged, the store is released and the result is sent
    * as NONE_FOUND, not as an error.
    */
   private void reportFailure(ErrorType errorType, String userInput) {
      cleanUp();
      notCloudStore();
   }

   private void cleanUp() {
      AppLogger.info("CloudStoreDetector", "Cloud Store detection - Error");
      interactor.getStoreRepository().release(store);
   }

   private void handleDetectionResult(BaseResponse response) {
      String userInput = ((ConnectionRequest)getRequest()).getUserInput();
      String requestId = response.getUserInput();
      // A response for different user input is treated as a failure, so it ends as NONE_FOUND.
      if (!userInput.equals(requestId)) {
         reportFailure(ErrorType.ERROR_SFDETECTOR_ACCDOC_ILLEGAL_RESPONSE, ((ConnectionRequest)getRequest()).getUserInput());
      } else {
         // Only an accounts document on a non-null store that is roaming counts as a cloud store;
         // anything else falls through to notCloudStore.
         if (response.getResponseType() == ResponseType.ACCOUNTS_DOCUMENT_FOUND && store != null) {
            boolean roaming = store.isRoaming();
            if (roaming) {
               notifyStoreFound();
               AppLogger.traceInfo2("CloudStoreDetector", "AddAccount", "Cloud Store detected");
               return;
            }
         }

         notCloudStore();
      }
   }

   private void notifyStoreFound() {
      ConnectionRequest request = (ConnectionRequest)getRequest();
      FullResponse response = new FullResponse(ResponseType.STORE_FOUND, request);
      response.setStore(store);
      getUseCaseCallback().onSuccess(response);
      // Released after the success has been passed to the callback.
      interactor.getStoreRepository().release(store);
   }

   /**
    * Returns the session request the interactor builds for the new store, after marking the store
    * allowed from the request's secure flag and naming it with the request id.
    */
   protected BaseRequest createCloudStore() {
      store = interactor.createStore((ConnectionRequest)getRequest());
      store.setAllowed(((ConnectionRequest)getRequest()).isSecure());
      store.setNickname(((ConnectionRequest)getRequest()).getRequestId());
      BaseRequest response = interactor.createStoreSession(this, (ConnectionRequest)getRequest(), store);
      return response;
   }

   @Override
   protected void executeUseCase() {
      BaseRequest response = createCloudStore();
      UseCaseHandler handler = interactor.getStoreUseCase();
      // With no handler the store is never saved and the use case callback is never called.
      if (handler != null) {
         interactor.getStoreRepository().save(((ConnectionRequest)getRequest()).getUserInput(), store);
         handler.execute(interactor.createUseCase(), response, new CallbackAdapter(new ResponseCallback() {
            @Override
            public void handleResponse(BaseResponse response) {
               handleDetectionResult(response);
            }

            @Override
            public void reportError(BaseResponse response) {
               reportFailure(response.getErrorType(), response.getUserInput());
            }
         }));
      }

   }

   /**
    * Reports NONE_FOUND as a success and then releases the store.
    */
   public void notCloudStore() {
      ConnectionRequest request = (ConnectionRequest)getRequest();
      FullResponse response = new FullResponse(ResponseType.NONE_FOUND, request);
      getUseCaseCallback().onSuccess(response);
      AppLogger.traceInfo2("CloudStoreDetector", "AddAccount", "Not a cloud store");
      interactor.getStoreRepository().release(store);
   }
}
