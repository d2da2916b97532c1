/*
 * Decides whether the request points at a PNA store by running a config downloader use case
 * against a new PnaStore. startDetection builds the store, marked as via gateway when the request
 * carries one, saves it in the repository and runs the downloader; both callback paths release the
 * store after reporting. The result reaches the callback as STORE_FOUND with the store, NONE_FOUND
 * with the request's gateway, or an error response.
 */
package app.detect;

import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;
import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.params2.ConnectionRequest;
import app.params2.FullResponse;

public class StoreConfigDetector extends UseCase {
   /**
    * Created by startDetection and attached to the STORE_FOUND response.
    */
   private PnaStore store;
   private final UseCaseHandler handler = ServiceLocator.getUseCaseRunner();

   /**
    * ERROR_PNA_CONFIG_RESPONSE_UNEXPECTED becomes a NONE_FOUND success so the caller can try its
    * next detector; every other error is sent as an error response.
    */
   private void notifyError(ErrorType errorType, String userInput) {
      // An unexpected config response means this is not a PNA store
      if (errorType == ErrorType.ERROR_PNA_CONFIG_RESPONSE_UNEXPECTED) {
         notifyNoneFound();
      } else {
         FullResponse response = new FullResponse(errorType, userInput);
         getUseCaseCallback().onError(response);
      }
   }

   private void startDetection() {
      Gateway gateway = ((ConnectionRequest) getRequest()).getGateway();
      // The store must exist before createDetectorUseCase runs, because the factory is given it.
      store = new PnaStore(((ConnectionRequest) getRequest()).getUserInput(),((ConnectionRequest) getRequest()).getUrl(),((ConnectionRequest) getRequest()).getRequestId());
      if (gateway != null) {
         store.setGateway(gateway);
         store.setViaGateway(true);
      }
      BaseRequest detectorRequest = createDetectorUseCase();
      // The downloader's request uses the connection request's id as its session key.
      detectorRequest.setSessionKey(((ConnectionRequest) getRequest()).getRequestId());
      final IStoreRepository repository = ServiceFactory2.createStoreRepository();
      repository.save(((ConnectionRequest) getRequest()).getUserInput(), store);
      UseCase configUseCase = ServiceFactory2.createPnaConfigDownloader();
      handler.execute(configUseCase, detectorRequest, new CallbackAdapter(new ResponseCallback() {
         @Override
         public void handleResponse(BaseResponse response) {
            handleDetectionResult(response);
            // The store is released only after the result has been passed to the use case
            // callback.
            repository.release(store);
         }

         @Override
         public void reportError(BaseResponse response) {
            notifyError(response.getErrorType(), response.getUserInput());
            repository.release(store);
         }
      }));
   }

   private BaseRequest createDetectorUseCase() {
      return ServiceFactory2.createStoreUseCaseFromConfig(this, (ConnectionRequest) getRequest(), store);
   }

   /**
    * A response whose user input differs from the request's user input is reported as
    * ERROR_PNADETECTOR_CONFIG_ILLEGAL_RESPONSE; requestId holds that response user input despite
    * its name.
    */
   private void handleDetectionResult(BaseResponse response) {
      String userInput = ((ConnectionRequest) getRequest()).getUserInput();
      String requestId = response.getUserInput();
      if (!userInput.equals(requestId)) {
         ErrorType illegalResponse = ErrorType.ERROR_PNADETECTOR_CONFIG_ILLEGAL_RESPONSE;
         notifyError(illegalResponse, ((ConnectionRequest) getRequest()).getUserInput());
      } else if (response.getResponseType() == ResponseType.PNA_CONFIG_FOUND) {
         notifyStoreFound();
      } else {
         notifyNoneFound();
      }
   }

   private void notifyNoneFound() {
      FullResponse response = new FullResponse(ResponseType.NONE_FOUND, (ConnectionRequest) getRequest());
      // The request's gateway, if any, is kept on the NONE_FOUND response so the next step still
      // has it.
      response.setGateway(((ConnectionRequest) getRequest()).getGateway());
      getUseCaseCallback().onSuccess(response);
   }

   private void notifyStoreFound() {
      FullResponse response = new FullResponse(ResponseType.STORE_FOUND, (ConnectionRequest) getRequest());
      response.setStore(store);
      getUseCaseCallback().onSuccess(response);
   }

   @Override
   protected void executeUseCase() {
      startDetection();
   }
}
