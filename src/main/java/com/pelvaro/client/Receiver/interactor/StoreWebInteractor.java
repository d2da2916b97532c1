/*
 * Gathers in one stateless object the collaborators a store-related caller needs: a certificate
 * manager, a queue handler, a store repository, two adapters, a document-downloader use case, a
 * use-case handler, a feature-flag manager, and RxJava schedulers for background and main-thread
 * work. Each getter only calls a static factory or getInstance method, so a subclass can swap any
 * one dependency by overriding its method without touching those statics. The class also builds
 * the refresh and API-parameter request objects that store use cases take as input.
 */
package com.pelvaro.client.Receiver.interactor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.FeatureFlag.FeatureFlagManager;
import com.pelvaro.client.Receiver.ShareFileHelper.ShareFileAdapter;
import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.RefreshParams;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.managers.ServerCertManager;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.QueueHandler;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class StoreWebInteractor {

    public ServerCertManager getCertManager() {
        return InjectionFactory.getServerCertManager();
    }

    public QueueHandler getQueueHandler() {
        return InjectionFactory.getQueueHandler();
    }

    public IStoreRepository getStoreRepository() {
        return StoreInjectionFactory.getStoreRepository();
    }

    public XMAdapter getXMAdapter() {
        return XMAdapter.getInstance();
    }

    public ShareFileAdapter getShareFileAdapter() {
        return ShareFileAdapter.getInstance();
    }

    /**
     * RxJava's Android main-thread scheduler, where results must be observed if they update views.
     */
    public Scheduler getObserverThread() {
        return AndroidSchedulers.mainThread();
    }


    public UseCase getResourceDocDownloader() {
        return StoreInjectionFactory.getSFResourceDocumentDownloader();
    }

    public RefreshParams.Request createRefreshRequest(@NonNull String id, @NonNull Store store) {
        return new RefreshParams.Request(id, store);
    }

    /**
     * Unlike createRefreshRequest, store may be null here. The auth manager is read from
     * InjectionFactory on every call and bundled with the use case that will make the calls.
     */
    public StoreParams.ApiParams.Request createApiParamRequest(UseCase multiCallUseCase, @NonNull String id, @Nullable Store store) {
        return new StoreParams.ApiParams.Request(multiCallUseCase, id, store, InjectionFactory.getAuthManager());
    }

    public UseCaseHandler getUseCaseHandler() {
        return UseCaseHandler.getInstance();
    }

    /**
     * RxJava's io scheduler, the background counterpart of getObserverThread, backed by a thread
     * pool sized for blocking I/O.
     */
    public Scheduler getBGThread() {
        return Schedulers.io();
    }

    public FeatureFlagManager getFeatureFlagManager() {
        return FeatureFlagManager.getInstance();
    }
}
