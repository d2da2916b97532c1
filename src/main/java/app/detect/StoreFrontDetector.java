/*
 * Detects what kind of store a connection request points at by running probe use cases and
 * reporting one outcome to the use-case callback. Execution first probes the request as a server
 * store through the accounts-document downloader. If the accounts document is missing or
 * unexpected and there is no gateway, a second probe runs as a storefront store through the
 * session use case. Each probe replaces the shared store field and saves that store to the
 * repository under the user input. Every final outcome, whether failure, none found or store
 * found, removes that store again as a temporary store.
 */
package app.detect;

import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.params2.ConnectionRequest;
import app.params2.FullResponse;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.URL;

public class StoreFrontDetector extends UseCase {
    /**
     * Store being probed. createStore rewrites it on every probe, and it is handed to the callback
     * only on success.
     */
    private Store store;

    /**
     * Runner that executes each probe use case with this detector's response callback.
     */
    private final UseCaseHandler reportError = ServiceLocator.getUseCaseRunner();
    private final IStoreRepository repository = ServiceFactory2.createStoreRepository();

    /**
     * Maps probe errors to outcomes. An unexpected accounts document is treated like a missing
     * one, an unexpected discovery document ends as none found, and any other type is reported as
     * a failure with the given extra info.
     */
    private void handleError(ErrorType errorType, String extendedErrorInfo) {
        if (errorType == ErrorType.ERROR_ACCOUNTS_DOCUMENT_RESPONSE_UNEXPECTED) {
            // Without a gateway, retry as a storefront store; behind a gateway no second probe is
            // made.
            if (((ConnectionRequest) getRequest()).getGateway() == null) {
                detectStoreFront();
            } else {
                notifyNoneFound();
            }
        } else if (errorType == ErrorType.ERROR_DISCOVERY_DOCUMENT_RESPONSE_UNEXPECTED) {
            notifyNoneFound();
        } else {
            notifyFailure(errorType, extendedErrorInfo);
        }
    }

    private void detectCitrixServer() {
        detect(Store.StoreType.CITRIX_SERVER, ServiceFactory2.createAccountsDocumentDownloader());
    }

    private void detectStoreFront() {
        detect(Store.StoreType.CITRIX_STOREFRONT, ServiceFactory2.createSessionUseCase());
    }

    /**
     * createStore must run first because it sets the store field that is saved next. Responses are
     * routed to handleAccountDocument and errors to handleError.
     */
    private void detect(Store.StoreType storeType, UseCase useCase) {
        BaseRequest request = createStore(storeType);
        ServiceFactory2.createStoreRepository().save(((ConnectionRequest) getRequest()).getUserInput(), store);
        reportError.execute(useCase, request, new CallbackAdapter(new ResponseCallback() {
            @Override
            public void handleResponse(BaseResponse responseType) {
                handleAccountDocument(responseType);
            }

            @Override
            public void reportError(BaseResponse baseResponse) {
                handleError(baseResponse.getErrorType(), baseResponse.getUserInput());
            }
        }));
    }

    /**
     * Builds the store for the given type and keeps it in the store field. Returns the probe
     * request built from this detector, the connection request and that store.
     */
    private BaseRequest createStore(Store.StoreType type) {
        if (type == Store.StoreType.CITRIX_SERVER) {
            if (((ConnectionRequest) getRequest()).getGateway() == null) {
                store = new CitrixServerStore(((ConnectionRequest) getRequest()).getUserInput(), ((ConnectionRequest) getRequest()).getUrl(), ((ConnectionRequest) getRequest()).getRequestId());
            } else {
                // Behind a gateway, the server store is addressed by the base URL of the gateway
                // session token, and that URL's string form takes the place of the user input as
                // the first constructor argument.
                Gateway gateway = ((ConnectionRequest) getRequest()).getGateway();
                URL baseUrl = UrlUtil.stripToBaseUrl(UrlUtil.toUri(gateway.getSessionToken()));
                CitrixServerStore cs = new CitrixServerStore(baseUrl.toExternalForm(),
                        baseUrl,
                        ((ConnectionRequest) getRequest()).getRequestId());
                cs.setGateway(gateway);
                cs.setViaGateway(true);
                store = cs;
            }
        } else {
            // Storefront stores take the request's gateway as is, which may be null.
            Gateway gateway = ((ConnectionRequest) getRequest()).getGateway();
            StoreFrontStore sfs = new StoreFrontStore(((ConnectionRequest) getRequest()).getUserInput(), ((ConnectionRequest) getRequest()).getUrl(), ((ConnectionRequest) getRequest()).getRequestId());
            sfs.setGateway(gateway);
            store = sfs;
        }

        // The allowed flag follows whether the request is secure, and the nickname is the request
        // id.
        store.setAllowed(((ConnectionRequest) getRequest()).isSecure());
        store.setNickname(((ConnectionRequest) getRequest()).getRequestId());
        return ServiceFactory2.createStoreUseCaseFromConfig(this, (ConnectionRequest) getRequest(), store);
    }

    /**
     * A response whose user input differs from this request's becomes
     * ERROR_SFDETECTOR_ACCDOC_ILLEGAL_RESPONSE, which handleError reports as a failure. A found
     * accounts or discovery document ends as store found. A missing accounts document branches on
     * the gateway as in handleError, and anything else is none found.
     */
    private void handleAccountDocument(BaseResponse result) {
        if (!((ConnectionRequest) getRequest()).getUserInput().equals((result).getUserInput())) {
            handleError(ErrorType.ERROR_SFDETECTOR_ACCDOC_ILLEGAL_RESPONSE, ((ConnectionRequest) getRequest()).getUserInput());
        } else {
            if ((result).getResponseType() == ResponseType.ACCOUNTS_DOCUMENT_FOUND ||
                    (result).getResponseType() == ResponseType.DISCOVERY_DOCUMENT_FOUND) {
                notifyStoreFound();
                AppLogger.traceInfo2("SFDetector", "AddAccount", "we got the account document,it is a Citrix Server");
            } else if ((result).getResponseType() ==
                    ResponseType.ACCOUNTS_DOCUMENT_NOT_FOUND) {
                AppLogger.traceInfo2("SFDetector", "AddAccount", "account document not found");
                if (((ConnectionRequest) getRequest()).getGateway() == null) {
                    detectStoreFront();
                } else {
                    notifyNoneFound();
                }
            } else {
                notifyNoneFound();
            }
        }
    }

    /**
     * Reports the error first, then drops the temporary store.
     */
    private void notifyFailure(ErrorType errorType, String extendedErrorInfo) {
        FullResponse fr = new FullResponse(errorType, extendedErrorInfo);
        getUseCaseCallback().onError(fr);
        ServiceFactory2.createStoreRepository().removeTemporaryStore(store);
    }

    private void notifyNoneFound() {
        FullResponse fr = new FullResponse(ResponseType.NONE_FOUND, (ConnectionRequest) getRequest());
        getUseCaseCallback().onSuccess(fr);
        ServiceFactory2.createStoreRepository().removeTemporaryStore(store);
    }

    private void notifyStoreFound() {
        FullResponse fr = new FullResponse(ResponseType.STORE_FOUND, (ConnectionRequest) getRequest());
        fr.setStore(store);
        getUseCaseCallback().onSuccess(fr);
        ServiceFactory2.createStoreRepository().removeTemporaryStore(store);
    }

    /**
     * Every detection starts with the server-store probe.
     */
    @Override
    protected void executeUseCase() {
        detectCitrixServer();
    }
}
