package com.pelvaro.client.Receiver.interactor;

import T9.n_2;

import com.pelvaro.Receiver.managepolicy.PolicyClient;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.util.TabletModeHelper;

import app.factory.ServiceFactory2;

/**
 * Provides dependencies shared by the interactors.
 */
public class CommonInteractorFactory {
    
    public n_2 getNetworkClient() {
        return da.a_2.b();
    }
    
    
    public n_2 getServiceClient() {
        return V9.a_2.a();
    }
    public PolicyClient getPolicyClient() {
        return PolicyClient.getInstance(CitrixApplication.getInstance());
    }
    
    public IStoreRepository getStoreRepository() {
        return ServiceFactory2.createStoreRepository();
    }

    public boolean isNetworkAvailable() {
        // Returns the tablet-mode check for the application despite the method name.
        return TabletModeHelper.isTabletMode(CitrixApplication.getInstance());
    }
}
