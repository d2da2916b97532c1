/*
 * Turns the user's input into a URL, then runs a queue of detector use cases one at a time until
 * one reports a store. executeUseCase resolves the address with detectAddress, builds a
 * ConnectionRequest that carries a handler queue, records the request's id in detectedAddress and
 * passes the request to runDetectors. runDetectors takes the next detector, runs it through the
 * shared UseCaseHandler, and its callback either reports success on STORE_FOUND or resolves the
 * address again, builds a new request from the response and calls itself. An empty queue, missing
 * network or detector error ends the chain with an error sent to the use case callback.
 */
package app.detect;

import app.factory.RequestFactory;
import app.factory.ServiceLocator;
import pool.UrlResult;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.DNSUtils;
import com.pelvaro.client.Receiver.util.EmailUtils;
import com.pelvaro.client.Receiver.util.UrlUtil;
import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;
import app.params2.ConnectionRequest;
import app.params2.FullResponse;
import app.params2.PersonNameRequest;
import app.params2.StoreResponse;

import java.net.URL;

import org.xbill.DNS.TextParseException;

public class DetectionUseCase extends UseCase {
   private final UseCaseHandler handler = ServiceLocator.getUseCaseRunner();
   /**
    * Set once in executeUseCase from the first request's id, then passed unchanged into every
    * follow-up request built in the callback, so later detectors get the same value.
    */
   private String detectedAddress;

   /**
    * Returns a UrlResult pairing a URL with an error: a DNS parse failure gives a null URL with
    * ERROR_DETECTION_DNS_LOOKUP_FAILED, a failed conversion gives a null URL with
    * ERROR_DETECTION_MALFORMED_URL, and success gives a null error; being static synchronized,
    * calls from all instances run one at a time.
    */
   public static synchronized UrlResult detectAddress(String identifier) {
      ErrorType errorPairNull = null;
      URL urlPairNull = null;
      String userInput = identifier;
      // For an e-mail address, the host is looked up from its domain part
      if (EmailUtils.isEmailAddress(identifier)) {
         // 64 is the character code of '@', so this keeps the text after the first '@' and drops
         // the local part.
         userInput = identifier.substring(identifier.indexOf(64) + 1);

         try {
            // The domain is replaced by the address the DNS lookup returns; only
            // TextParseException is caught here.
            userInput = DNSUtils.getAddressFromDomain(userInput);
         } catch (TextParseException e) {
            AppLogger.info("DetectionFactory", AppLogger.stackTraceOf(e));
            errorPairNull = ErrorType.ERROR_DETECTION_DNS_LOOKUP_FAILED;
            UrlResult failure = new UrlResult(urlPairNull, errorPairNull);
            return failure;
         }
      }

      // Input that is not an e-mail address reaches this line unchanged.
      URL url = UrlUtil.toUrl(userInput);
      if (url == null) {
         AppLogger.severe("DetectionFactory", "Cannot create URL for address: " + userInput);
         errorPairNull = ErrorType.ERROR_DETECTION_MALFORMED_URL;
      }

      // Callers test the error first and only use the URL when it is null.
      return new UrlResult(url, errorPairNull);
   }

   /**
    * Always reports against the original input of the PersonNameRequest, not the input of the
    * current detector's response.
    */
   private void failWithError(ErrorType errorType) {
      String userInput = ((PersonNameRequest)getRequest()).getUserInput();
      notifyError(errorType, userInput);
   }

   private void notifyError(ErrorType errorType, String userInput) {
      StoreResponse response = new StoreResponse(errorType, userInput);
      getUseCaseCallback().onError(response);
   }

   /**
    * Each call removes one detector from the head of the request's queue; a null poll means no
    * detector is left to try.
    */
   private void runDetectors(final ConnectionRequest request) {
      UseCase detector = (UseCase)request.getUsecases().poll();
      boolean noDetector = detector == null;
      if (noDetector) {
         AppLogger.severe("DetectionFactory", "No More Store detectors bailing out");
         failWithError(ErrorType.ERROR_DETECTION_CANNOT_DETECT_SERVER);
      } else {
         // Checked before every detector, so a network lost mid-chain stops it before the next
         // detector runs.
         boolean connected = AndroidUtil.isNetworkConnected();
         if (!connected) {
            AppLogger.severe("DetectionFactory", "No Network !!! ");
            failWithError(ErrorType.ERROR_NO_NETWORK);
         } else {
            ResponseCallback responseCallback = new ResponseCallback() {
               @Override
               public void handleResponse(FullResponse response) {
                  if (response.getResponseType() == ResponseType.STORE_FOUND) {
                     StoreResponse storeResponse = RequestFactory.newHandler(response);
                     getUseCaseCallback().onSuccess(storeResponse);
                     AppLogger.traceInfo2("DetectionFactory", "AddAccount", "Store detected  succcessfully");
                  } else if (response.getResponseType() == ResponseType.GATEWAY_PNAORWI) {
                     // A gateway reply removes one more entry from the current request's queue
                     // before the follow-up request is built.
                     request.getUsecases().poll();
                     // The address is derived again from the original user input rather than taken
                     // from the response.
                     UrlResult result = detectAddress(((PersonNameRequest)getRequest()).getUserInput());
                     URL path = (URL) result.url;
                     ErrorType error = (ErrorType) result.error;
                     if (error != null) {
                        failWithError(error);
                        return;
                     }

                     // The new request combines the resolved URL, the gateway response, the shared
                     // detectedAddress and the auto-login flag, and the chain continues with it.
                     ConnectionRequest request = RequestFactory.newRequest(path, response, detectedAddress, ((PersonNameRequest)getRequest()).isAutoLogin());
                     runDetectors(request);
                     AppLogger.traceInfo2("DetectionFactory", "AddAccount", "Store gateway detected successfully");
                  } else {
                     // Any other response type builds the follow-up request the same way, without
                     // removing an extra queue entry.
                     UrlResult result = detectAddress(((PersonNameRequest)getRequest()).getUserInput());
                     URL url = (URL) result.url;
                     ErrorType errorType = (ErrorType) result.error;
                     if (errorType != null) {
                        failWithError(errorType);
                        return;
                     }

                     ConnectionRequest request = RequestFactory.newRequest(url, response, detectedAddress, ((PersonNameRequest)getRequest()).isAutoLogin());
                     runDetectors(request);
                  }

               }

               @Override
               public void reportError(FullResponse response) {
                  // Detector errors end the chain; they are passed on with the user input carried
                  // by the failing response.
                  notifyError(response.getErrorType(), response.getUserInput());
               }
            };
            CallbackAdapter adapter = new CallbackAdapter(responseCallback);
            handler.execute(detector, request, adapter);
         }
      }
   }

   @Override
   protected void executeUseCase() {
      PersonNameRequest request = (PersonNameRequest)getRequest();
      String identifier = ((PersonNameRequest)getRequest()).getUserInput();
      UrlResult result = detectAddress(identifier);
      URL url = (URL) result.url;
      ErrorType error = (ErrorType) result.error;
      if (error != null) {
         failWithError(error);
      } else {
         // The first request gets a new handler queue, and its id is stored before runDetectors so
         // the callbacks see detectedAddress already set.
         ConnectionRequest connectionRequest = RequestFactory.newQueuedRequest(request, url, RequestFactory.createHandlerQueue());
         detectedAddress = connectionRequest.getRequestId();
         runDetectors(connectionRequest);
      }
   }
}
