/*
 * Builds store sessions, stores and use cases for interactors by delegating to static factory and
 * locator calls; this class caches nothing.
 */
package com.pelvaro.client.Receiver.interactor;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;

import app.params2.BaseRequest;
import app.params2.ConnectionRequest;

public class InteractorFactory {
    public BaseRequest createStoreSession(UseCase useCase, ConnectionRequest connectionRequest, Store store) {
        // Always passes true as the last argument, so callers cannot choose that flag through this
        // method.
        return ServiceFactory2.createStoreUseCaseFromConfigFlag(useCase, connectionRequest, store, true);
    }
    
    public UseCase createUseCase() {
        return ServiceFactory2.createAccountsDocumentDownloader();
    }
    
    public Store createStore(ConnectionRequest connectionRequest) {
        // The store takes three fields of the request, in this order: user input, URL and request
        // id.
        return new CitrixServerStore(connectionRequest.getUserInput(), connectionRequest.getUrl(), connectionRequest.getRequestId());
    }
    
    public IStoreRepository getStoreRepository() {
        return ServiceFactory2.createStoreRepository();
    }
    
    public UseCaseHandler getStoreUseCase() {
        // Returns the runner held by ServiceLocator, which is shared with every other user of the
        // locator.
        return ServiceLocator.getUseCaseRunner();
    }
}
