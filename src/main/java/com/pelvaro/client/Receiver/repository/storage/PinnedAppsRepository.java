/*
 * Provides one shared pinned-apps repository that passes each call, with the same arguments, to
 * the wrapper from SQLLiteDBWrapper.getInstance() and returns its result unchanged. The single
 * instance is built lazily on the first getInstance call.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.support.annotation.NonNull;

import java.util.List;

public class PinnedAppsRepository implements IPinnedAppsRepository{

    /**
     * Set once in the private constructor and never replaced, so every call reaches the same
     * wrapper.
     */
    @NonNull
    private final SQLLiteDBWrapper mSQLiteDBWrapperPinnedApps;


    /**
     * The nested holder class is initialized by the JVM only when this first runs, which builds
     * the single instance exactly once even under concurrent calls.
     */
    public static IPinnedAppsRepository getInstance() {
        return LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        static final PinnedAppsRepository INSTANCE = new PinnedAppsRepository();
    }

    private PinnedAppsRepository() {
        mSQLiteDBWrapperPinnedApps = SQLLiteDBWrapper.getInstance();
    }

    /**
     * Status codes come straight from the wrapper; this layer does no argument checks of its own.
     */
    @Override
    public int addPinnedApps(@NonNull String currentStore, @NonNull String pinnedAppResourceICAURI, @NonNull String pinnedAppResourceID , String pinnedAppResourcePublishedContent) {
        return mSQLiteDBWrapperPinnedApps.addPinnedApps(currentStore, pinnedAppResourceICAURI, pinnedAppResourceID, pinnedAppResourcePublishedContent);
    }

    @Override
    public int removePinnedApps(@NonNull String currentStore, String pinnedAppResourceId) {
        return mSQLiteDBWrapperPinnedApps.removePinnedApps(currentStore, pinnedAppResourceId);
    }

    @Override
    public List<String> getPinnedAppsResIds(@NonNull String currentStore) {
        return mSQLiteDBWrapperPinnedApps.getPinnedAppsResIds(currentStore);
    }

    @Override
    public List<String> getPinnedAppsResURIs(@NonNull String currentStore) {
        return mSQLiteDBWrapperPinnedApps.getPinnedAppsResURIs(currentStore);
    }

    @Override
    public List<String> getPinnedAppsResPublishedContent(@NonNull String currentStore) {
        return mSQLiteDBWrapperPinnedApps.getPinnedAppsResPublishedContent(currentStore);
    }

}
