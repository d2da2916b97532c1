/*
 * Supplies shared collaborators to interactors: RxJava schedulers, the policy client bound to the
 * application instance, and a freshly created store repository.
 */
package com.pelvaro.client.Receiver.interactor;

import io.reactivex.Scheduler;

import com.pelvaro.Receiver.managepolicy.PolicyClient;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.common.uihdx.util.PlatformUtils;

import app.factory.ServiceFactory2;

/**
 * Provides dependencies shared by the interactors.
 */
public class CommonInteractorFactory {
    
    public Scheduler getNetworkClient() {
        // The io scheduler runs blocking work on a thread pool that grows as needed.
        return io.reactivex.schedulers.Schedulers.io();
    }
    
    
    public Scheduler getServiceClient() {
        // Results land on the Android main thread, where views may be touched.
        return io.reactivex.android.schedulers.AndroidSchedulers.mainThread();
    }
    public PolicyClient getPolicyClient() {
        return PolicyClient.getInstance(CitrixApplication.getInstance());
    }
    
    public IStoreRepository getStoreRepository() {
        return ServiceFactory2.createStoreRepository();
    }

    public boolean isNetworkAvailable() {
        return PlatformUtils.isTablet(CitrixApplication.getInstance());
    }
}
