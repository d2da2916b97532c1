/*
 * Checks whether the request's URL is reached through a gateway and, if so, fetches a discovery
 * string from the gateway's services URI. executeUseCase saves a plain store under the user input
 * while resolveGateway runs and releases it afterwards, then saves a gateway-backed store and
 * calls discoverDiscoveryString. Failures travel through the errorType field, which both methods
 * set, rather than through return values. The callback receives GATEWAY_FOUND with the session
 * token set, GATEWAY_PNAORWI when the services page is not found, NONE_FOUND when no gateway
 * resolves, or an error response.
 */
package app.detect;

import app.auth2.AuthServiceClient;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.UrlUtil;
import http.client.CustomHttpGet;
import app.params2.ConnectionRequest;
import app.params2.FullResponse;

import java.net.URI;
import java.net.URL;

public class GatewayDetector extends UseCase {
   private final String tag = "GWDetector";
   /**
    * Null means no failure so far; set by both methods and read by executeUseCase after each step.
    */
   private ErrorType errorType = null;
   /**
    * Passed to the auth flags as their cancellation token.
    */
   private final GatewayCallback callback = new GatewayCallback();

   /**
    * Returns the body of a GET to the gateway's services URI, or null after setting errorType when
    * the fetch throws or the body is null or empty.
    */
   private String discoverDiscoveryString(Gateway gateway, AuthServiceClient authDataStore,
                                          AMParams.AMAuthFlags flags) {
      // The flags carry the gateway's params, so the fetch below is made with that gateway's
      // information.
      flags.setGatewayInfo(gateway.getParams());
      URI agServicesUri = UrlUtil.getAgServicesUri(gateway.getUrl());
      CustomHttpGet get = new CustomHttpGet(agServicesUri);
      String body;

      try {
         body = authDataStore.fetchStringBody(flags, get);
      } catch (AMException conError) {
         AppLogger.info("GWDetector", AppLogger.stackTraceOf(conError));
         // The client maps the exception to an ErrorType; executeUseCase treats
         // ERROR_AUTHMAN_PROTOCOL_EXCEPTION_PAGE_NOT_FOUND as a separate outcome.
         errorType = authDataStore.mapErrorType(conError);
         return null;
      }
      if (body == null || body.isEmpty()) {
         errorType = ErrorType.ERROR_GATEWAY_DETECTION_DISCOVERY_STRING_NULL;
         return null;
      }
      return body;
   }

   /**
    * reason is not used; the error response carries the request's user input instead.
    */
   public void sendFailure(ErrorType errorType, String reason) {
      FullResponse response = new FullResponse(errorType,
              ((ConnectionRequest) getRequest()).getUserInput());
      getUseCaseCallback().onError(response);
   }

   @Override
   public void executeUseCase() {
      URL gatewayUrl = ((ConnectionRequest) getRequest()).getUrl();
      AuthServiceClient dataStore = ServiceLocator.getDataStore();
      IStoreRepository repository = ServiceFactory2.createStoreRepository();
      AMParams.AMAuthFlags flags = new AMParams.AMAuthFlags();
      flags.setRequestId(((ConnectionRequest) getRequest()).getRequestId());
      flags.setCancellationToken(callback);
      // This plain store is saved under the user input only for the gateway lookup and is released
      // right after it, whether the lookup returned or threw.
      Store store = new CitrixServerStore(((ConnectionRequest) getRequest()).getUserInput(),
              ((ConnectionRequest) getRequest()).getUrl(),
              ((ConnectionRequest) getRequest()).getRequestId());
      store.setAllowed(((ConnectionRequest) getRequest()).isSecure());
      repository.save(((ConnectionRequest) getRequest()).getUserInput(), store);
      Gateway gateway;
      try {
         // A null result without an exception means no gateway, which leads to NONE_FOUND.
         gateway = dataStore.resolveGateway(flags, gatewayUrl);
      } catch (AMException e) {
         AppLogger.info("GWDetector", AppLogger.stackTraceOf(e));
         errorType = dataStore.mapErrorType(e);
         gateway = null;
      }
      repository.release(store);
      if (errorType == null) {
         FullResponse response;
         if (gateway != null) {
            // The gateway-backed store is saved under the same user-input key and, unlike the
            // first store, is not released in this method.
            CitrixServerStore gatewayStore = new CitrixServerStore(((ConnectionRequest) getRequest()).getUserInput(),
                    ((ConnectionRequest) getRequest()).getUrl(), ((ConnectionRequest) getRequest()).getRequestId());
            gatewayStore.setGateway(gateway);
            gatewayStore.setViaGateway(true);
            gatewayStore.setAllowed(((ConnectionRequest) getRequest()).isSecure());
            repository.save(((ConnectionRequest) getRequest()).getUserInput(), gatewayStore);
            String discoveryString = discoverDiscoveryString(gateway, dataStore, flags);
            // Read after discoverDiscoveryString because that method reports failure only through
            // the field.
            ErrorType errorTypeGW = this.errorType;
            if (errorTypeGW != null) {
               // A missing services page is sent as a success of type GATEWAY_PNAORWI with the
               // gateway attached, which DetectionUseCase handles by building a new request.
               if (ErrorType.ERROR_AUTHMAN_PROTOCOL_EXCEPTION_PAGE_NOT_FOUND == errorTypeGW) {
                  response = new FullResponse(ResponseType.GATEWAY_PNAORWI, (ConnectionRequest) getRequest());
                  response.setGateway(gateway);
                  getUseCaseCallback().onSuccess(response);
                  return;
               }
               sendFailure(errorTypeGW, ((ConnectionRequest) getRequest()).getUserInput());
               return;
            } else if (discoveryString == null) {
               sendFailure(ErrorType.ERROR_GATEWAY_DETECTION_DISCOVERY_STRING_NULL_NO_ERROR,
                       ((ConnectionRequest) getRequest()).getUserInput());
               return;
            } else {
               // The discovery body becomes the gateway's session token before it is reported as
               // found.
               gateway.setSessionToken(discoveryString);
               FullResponse foundResponse = new FullResponse(ResponseType.GATEWAY_FOUND,
                       (ConnectionRequest) getRequest());
               foundResponse.setGateway(gateway);
               response = foundResponse;
               AppLogger.traceInfo2("GWDetector", "AddAccount", "Gateway url found");
            }
         } else {
            response = new FullResponse(ResponseType.NONE_FOUND, (ConnectionRequest) getRequest());
            AppLogger.traceInfo2("GWDetector", "AddAccount", "Gateway url not found");
         }
         getUseCaseCallback().onSuccess(response);
      } else {
         // Only reached when resolveGateway threw and its exception mapped to a non-null error.
         sendFailure(errorType, ((ConnectionRequest) getRequest()).getUserInput());
      }
   }
   /**
    * Used only as the cancellation token on the flags; it declares no members beyond its private
    * constructor.
    */
   private class GatewayCallback extends UseCase.UseCaseCanceller implements AMParams.AMAuthListener {
      private GatewayCallback() {
      }

   }
}
