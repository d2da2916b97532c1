/*
 * Connects a HubView to the stored store data: fetchIcaFile registers a callback that looks up the
 * store record by key, picks a resource and runs the matching ICA download use case, reporting
 * through the view's texts. The same callback reports the store URL and resource titles, and
 * populateStorePreference pushes that same pair into a BeaconPreference. The resource is either
 * the one whose title is saved in shared preferences for the store URL or the one matching a title
 * from the caller. Each failed check ends the step early with a message on the view instead of
 * throwing.
 */
package app.store.launch;

import android.preference.PreferenceManager;
import android.util.Pair;

import app.factory.ServiceFactory2;
import app.params2.BaseResponse;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.pasdk.beacon.BeaconPreference;
import com.pelvaro.client.pasdk.beacon.HubView;

import java.util.ArrayList;
import java.util.List;

import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;

public abstract class StoreResourceLauncher {
    static Resource findPreferredResource(List<Resource> resources, String str) {
        return findStoredResource(resources, str);
    }

    static Resource findResourceByKey(List<Resource> resources, String str) {
        return matchResourceKey(resources, str);
    }

    /**
     * Returns the resource whose title equals the preferred title saved for storeUrl, or the first
     * resource when no title is saved or none matches; an empty list throws
     * IndexOutOfBoundsException at get(0).
     */
    private static Resource findStoredResource(List<Resource> resources, String storeUrl) {
        if (resources == null) {
            return null;
        }
        String preferredResourceName = PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getInstance()).getString(BeaconPreference.buildPreferenceKey(storeUrl), "");
        // An empty value, which is also the default when the key is absent, skips the search.
        if (!preferredResourceName.equals("")) {
            for (Resource resource : resources) {
                if (resource.getTitle().equals(preferredResourceName)) {
                    return resource;
                }
            }
        }

        return resources.get(0);
    }

    /**
     * Returns the first resource whose title equals str exactly, or null when none does or the
     * list is null.
     */
    private static Resource matchResourceKey(List<Resource> resources, String str) {
        if (resources == null) {
            return null;
        }

        for (Resource resource : resources) {
            if (resource.getTitle().equals(str)) {
                return resource;
            }
        }

        return null;
    }

    public static void fetchIcaFile(HubView hubView, String storeKey) {
        hubView.setListener(new HubView.HubViewCallback() {
            @Override
            public void onResult(boolean usePreferred, String preferredResource) {
                IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
                UseCaseHandler useCaseHandler = UseCaseHandler.getInstance();
                IStoreRepository.StoreRecord record = storeRepository.getStoreRecord(storeKey);
                if (record == null) {
                    hubView.setActionText("No current store found");
                    return;
                }

                Store store = record.getStore();
                String userInput = record.getUserInput();
                // A record without user input gets the same message as a missing record.
                if (userInput == null) {
                    hubView.setActionText("No current store found");
                    return;
                }

                UseCase UseCase;
                // Only StoreFront and PNA stores have a downloader here; any other type stops with
                // a message.
                if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
                    UseCase = ServiceFactory2.createSfIcaDownloader();
                } else if (store.getStoreType() == Store.StoreType.CITRIX_PNA) {
                    UseCase = ServiceFactory2.createPnaIcaDownloader();
                } else {
                    hubView.setActionText("Store type is not supported");
                    return;
                }

                List<Resource> resources = storeRepository.getResourcesForStore(store);
                Resource resourceItem;

                if (usePreferred) {
                    resourceItem = findPreferredResource(resources, store.getUrl().toString());
                } else {
                    resourceItem = findResourceByKey(resources, preferredResource);
                }

                // Null here covers a null resource list and, in title mode, a title with no match.
                if (resourceItem == null) {
                    hubView.setActionText("No available resource found");
                    return;
                }

                ResourceStoreRequest request = ServiceFactory2.createResourceRequest(ServiceFactory2.createStoreUseCase(UseCase, userInput, store));
                request.setResource(resourceItem);

                UseCase.clearCancel();

                useCaseHandler.execute(UseCase, request, new CallbackAdapter(new ResponseCallback() {
                    @Override
                    public void handleResponse(MessageResponse response) {
                        // On success the view's second title shows the chosen resource's access
                        // link.
                        hubView.setTitle2(resourceItem.getAccessLink());
                    }

                    @Override
                    public void reportError(BaseResponse response) {
                        hubView.setActionText("Failed to get ICA file:" + response.getErrorType());
                    }
                }));
            }

            @Override
            public Pair<String, List<String>> getStatus() {
                IStoreRepository repository = ServiceFactory2.createStoreRepository();
                IStoreRepository.StoreRecord record = repository.getStoreRecord(storeKey);
                List<String> resourceNames = new ArrayList<>();
                String storeUrl = "No_Store";

                if (record == null) {
                    return new Pair<>(storeUrl, resourceNames);
                }

                Store store = record.getStore();
                List<Resource> resources;
                if (store != null) {
                    resources = repository.getResourcesForStore(store);
                    if (resources != null) {
                        for (Resource resource : resources) {
                            resourceNames.add(resource.getTitle());
                        }
                    }
                }

                // A record whose store is null still yields "No_Store" and an empty list.
                storeUrl = store != null ? store.getUrl().toString() : storeUrl;
                return new Pair<>(storeUrl, resourceNames);
            }
        });
    }

    /**
     * Performs the same lookup as getStatus, but hands the URL and titles to storePref instead of
     * returning them.
     */
    public static void populateStorePreference(BeaconPreference storePref, String storeKey) {
        IStoreRepository repository = ServiceFactory2.createStoreRepository();
        IStoreRepository.StoreRecord record = repository.getStoreRecord(storeKey);
        List<String> resourceNames = new ArrayList<>();
        String storeUrl = "No_Store";

        if (record == null) {
            storePref.setEntries(storeUrl, resourceNames);
            return;
        }

        Store store = record.getStore();
        List<Resource> resources;
        if (store != null) {
            resources = repository.getResourcesForStore(store);
            if (resources != null) {
                for (Resource resource : resources) {
                    resourceNames.add(resource.getTitle());
                }
            }
        }

        storeUrl = store != null ? store.getUrl().toString() : storeUrl;
        storePref.setEntries(storeUrl, resourceNames);
    }
}
