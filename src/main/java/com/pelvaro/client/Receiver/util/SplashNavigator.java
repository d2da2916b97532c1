package com.pelvaro.client.Receiver.util;

import com.pelvaro.client.Receiver.common.PreferenceWriter2;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl;

import org.koin.core.qualifier.QualifierKt;
import org.koin.java.KoinJavaComponent;

/**
 * What the store helpers reach through the splash flow: the store repository (whose loaded list is
 * the store cache), the app preferences, and the in-app guide's user data, which is kept only for
 * roaming stores.
 */
public class SplashNavigator {

    public IStoreRepository getStoreRepository() {
        return StoreRepositoryImpl.getInstance();
    }

    public IStoreRepository getStoreCache() {
        return StoreRepositoryImpl.getInstance();
    }

    public AppPreferences2 getPreferences() {
        return AppPreferences2.getInstance();
    }

    public PreferenceWriter2 getRoamingHandler() {
        return (PreferenceWriter2) KoinJavaComponent.get(PreferenceWriter2.class, QualifierKt.named("pendoFeatureIntro"));
    }

    /**
     * Drops the cached result of the last store operation, so the next screen does not read it.
     */
    public void reset() {
        getStoreRepository().clearCachedWrapper();
    }
}
