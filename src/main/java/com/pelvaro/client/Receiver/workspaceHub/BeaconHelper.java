/*
 * Connects a beacon ranger to the store repository. setICADownloader installs a callback; when the
 * ranger asks for an ICA file, the callback resolves the store by id and picks a downloader use
 * case by store type. It then chooses a resource, either from a saved preference or by title, and
 * runs the use case through UseCaseHandler. The resource's access link or an error string goes
 * back to the same ranger. setResourceListToBeaconPreference fills a BeaconPreference with the
 * store name and resource titles, and getResourceFromSetting reads a title saved under a key built
 * from that store name.
 */
package com.pelvaro.client.Receiver.workspaceHub;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.usecases.callbacks.DefaultCallBack;
import com.pelvaro.client.Receiver.usecases.callbacks.UseCaseCallBack;
import com.pelvaro.client.pasdk.beacon.BeaconPreference;
import com.pelvaro.client.pasdk.beacon.IRanger;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines functionality which helps applications to set ICA downloader
 */
public class BeaconHelper {

    /**
     * Failure messages passed to ranger.onICAFileDownloadFailure; GET_ICAFILE_ERROR is prefixed to
     * the error text returned by the use case.
     */
    private static final String GET_ICAFILE_ERROR = "Failed to get ICA file:";
    private static final String NO_STORE_FOUND_ERROR = "No current store found";
    private static final String UNSUPPORTED_STORE_ERROR = "Store type is not supported";
    private static final String NO_RESOURCE_FOUND_ERROR = "No available resource found";
    /**
     * Entry name given to the preference when no store can be resolved for the id.
     */
    private static final String NO_STORE = "No_Store";


    /**
     * Only registers the downloader; nothing is looked up until the ranger calls startDownloadICA,
     * so the store and its resources are read again on each request, using the storeId captured
     * here.
     */
    public static void setICADownloader(final IRanger ranger, final String storeId) {

        ranger.setICADownloader(new IRanger.ICADownloader() {

            @Override
            public void startDownloadICA(boolean fromSetting, String resTitle) {

                final IStoreRepository mStoreRepository = StoreInjectionFactory.getStoreRepository();
                UseCaseHandler useCaseHandler = UseCaseHandler.getInstance();
                UseCase usecase;
                IStoreRepository.UserStoreInput storeWrapper = mStoreRepository.getStore(storeId);

                if (storeWrapper == null) {
                    ranger.onICAFileDownloadFailure(NO_STORE_FOUND_ERROR);
                    return;
                }

                final Store currentStore = storeWrapper.getPreferredStore();
                String userInput = storeWrapper.getUserInput();

                // A null user input is reported as a missing store, because the API request built
                // below needs it.
                if (userInput == null) {
                    ranger.onICAFileDownloadFailure(NO_STORE_FOUND_ERROR);
                    return;
                }

                // Only these two store types get a downloader; any other type fails with
                // UNSUPPORTED_STORE_ERROR before resources are loaded.
                if (currentStore.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
                    usecase = StoreInjectionFactory.getSFICADownloader();
                } else if (currentStore.getStoreType() == Store.StoreType.CITRIX_PNA) {
                    usecase = StoreInjectionFactory.getPNAICADownloader();
                } else {
                    ranger.onICAFileDownloadFailure(UNSUPPORTED_STORE_ERROR);
                    return;
                }

                List<Resource> resourceList = mStoreRepository.getResources(currentStore);
                final Resource resource;

                // With fromSetting the saved choice is used, falling back to the first resource;
                // otherwise resTitle must match a title exactly, with no fallback.
                if (fromSetting) {
                    resource = getResourceFromSetting(resourceList, currentStore.getName());
                } else {
                    resource = getResourceFromTitle(resourceList, resTitle);
                }

                if (resource == null) {
                    ranger.onICAFileDownloadFailure(NO_RESOURCE_FOUND_ERROR);
                    return;
                }

                StoreParams.ResourceParams.Request request = StoreInjectionFactory.createResourceParamsRequest(
                        StoreInjectionFactory.createApiParamRequest(usecase, userInput, currentStore));

                request.setResource(resource);
                usecase.clearCancel();
                useCaseHandler.execute(usecase, request, new UseCaseCallBack<>(new DefaultCallBack() {
                    @Override
                    public void handleResponse(@NonNull StoreParams.ResourceParams.Response response) {
                        // The link reported on success is the resource's own access link, not
                        // something read from the response.
                        ranger.onICAFileDownloaded(resource.getAccessLink());
                    }

                    @Override
                    public void reportError(@NonNull StoreParams.ApiParams.Response error) {
                        ranger.onICAFileDownloadFailure(GET_ICAFILE_ERROR + error.getError());
                    }
                }));

            }
        });
    }

    /**
     * Passes the store name and every resource title, in repository order, to the preference. A
     * missing store or null preferred store gives NO_STORE with an empty list; a null resource
     * list gives the real name with an empty list.
     */
    public static void setResourceListToBeaconPreference(BeaconPreference preference, String storeId) {
        final IStoreRepository mStoreRepository = StoreInjectionFactory.getStoreRepository();

        IStoreRepository.UserStoreInput storeWrapper = mStoreRepository.getStore(storeId);
        List<String> resTitleList = new ArrayList<>();

        if (storeWrapper == null) {
            preference.setEntries(NO_STORE, resTitleList);
            return;
        }

        Store currentStore = storeWrapper.getPreferredStore();

        if (currentStore != null) {
            List<Resource> resourceList = mStoreRepository.getResources(currentStore);

            if (resourceList != null) {
                for (Resource resource : resourceList) {
                    resTitleList.add(resource.getTitle());
                }
            }
        }

        preference.setEntries(currentStore == null ? NO_STORE : currentStore.getName(), resTitleList);
    }

    @Nullable
    private static Resource getResourceFromSetting(List<Resource> resourceList, String store) {
        if (resourceList == null) return null;

        // For a store named Main the title is read from key prefResKeyPrefix_Main; a missing key
        // gives the default, which skips the search.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getInstance());
        String resTilte = sp.getString("prefResKeyPrefix_" + store, "");
        if (!resTilte.equals("")) {
            for (Resource resource : resourceList) {
                if (resource.getTitle().equals(resTilte)) {
                    return resource;
                }
            }
        }

        // Fall back to the first resource when no saved title matches
        return resourceList.isEmpty() ? null : resourceList.get(0);
    }

    @Nullable
    private static Resource getResourceFromTitle(List<Resource> resourceList, String title) {
        // Exact, case-sensitive match; with duplicate titles the first in list order wins, and no
        // match returns null.
        if (resourceList == null) return null;

        for (Resource resource : resourceList) {
            if (resource.getTitle().equals(title)) {
                return resource;
            }
        }

        return null;
    }
}
