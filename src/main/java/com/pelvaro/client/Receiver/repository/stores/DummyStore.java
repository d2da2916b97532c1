/*
 * An abstract store that answers most store queries with fixed values: null for gateways, beacons
 * and user names, false for its two flags, and empty text or an empty map elsewhere. The label and
 * store id both come from the nickname, and the session id is written through setUserName and read
 * through getUserName. A static helper runs a resource list through three filters in turn and
 * sorts the result, for subclasses that hold resources.
 */
package com.pelvaro.client.Receiver.repository.stores;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.filters.FilterSet;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * @exclude
 * This is a Dummy Store, derived from the abstract Store class
 * All the methods that are abstract in the base-class must be implemented
 */
abstract class DummyStore extends AbstractStore {

    private final static String TAG = "DummyStore";

    /**
     * Passes name, URL and id straight to the base store; nothing else is set up here.
     */
    DummyStore(@NonNull final String name, @NonNull final URL url, @NonNull final String id) {
        super(name, url, id);

    }

    @Nullable
    @Override
    public Gateway getDefaultGateway() {
        return null;
    }

    @Nullable
    @Override
    public void setDefaultGateway(@NonNull Gateway gatewayToAdd) {
        //Do Nothing
    }

    @Nullable
    @Override
    public List<Gateway> getGateways() {
        return null;
    }

    @Nullable
    @Override
    public List<Beacon> getBeacons() {
        return null;
    }

    @Override
    @Nullable
    public String getUserName() {
        return null;
    }

    @Override
    @Nullable
    public String getFullUserName() {
        return null;
    }

    @Override
    public void clearResourceList() {

    }

    @Override
    @NonNull
    public boolean isMandatoryStore() {
        return false;
    }


    @Override
    @NonNull
    public boolean isWebUIReady() {
        return false;
    }

    @Override
    @NonNull
    public String getDisplayName() {
        return "";
    }

    @Override
    public Map getStoreMap() {
        // Collections.emptyMap() is immutable, so callers must not try to put entries into the map
        // this returns.
        return Collections.emptyMap();
    }

    @Override
    public String getLabel() {
        return getNickname();
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void setSessionId(String id) {
        setUserName(id);
    }

    @Override
    public String getSessionId() {
        return getUserName();
    }

    @Override
    public String getStoreId() {
        return getNickname();
    }

    /**
     * Runs three stages in a fixed order: the ENABLED filter over the request, then the
     * ICA_RESOURCE filter over what survived, then the filter for the given type, and finally a
     * sort by title. If any of the three filters is missing from the set, the request's own
     * resource list comes back unfiltered and unsorted.
     */
    @NonNull
    protected static List<Resource> filterResource(FilterSet resourceFilterFactory, IResourceFilter.FilterRequest request, @NonNull IResourceFilter.FilterType resourceFilterType) {
        IResourceFilter enabledFilter = resourceFilterFactory.getFilter(IResourceFilter.FilterType.ENABLED);
        IResourceFilter icaResourceFilter = resourceFilterFactory.getFilter(IResourceFilter.FilterType.ICA_RESOURCE);
        IResourceFilter resourceFilter = resourceFilterFactory.getFilter(resourceFilterType);
        List<Resource> filteredList;
        if (resourceFilter != null && enabledFilter != null && icaResourceFilter != null) {
            List<Resource> enabledFilteredList = enabledFilter.filter(request);
            // Each stage gets a new request built from the previous stage's output, so later
            // filters only see survivors; the original search text is copied onto each one.
            IResourceFilter.FilterRequest icaSearchedRequest = new IResourceFilter.FilterRequest(enabledFilteredList);
            icaSearchedRequest.setSearchText(request.getSearchText());

            List<Resource> icaFilteredList = icaResourceFilter.filter(icaSearchedRequest);
            IResourceFilter.FilterRequest searchedRequest = new IResourceFilter.FilterRequest(icaFilteredList);
            searchedRequest.setSearchText(request.getSearchText());

            filteredList = resourceFilter.filter(searchedRequest);
            // Sorting happens only on the fully filtered branch.
            sortResources(filteredList);

        } else {
            filteredList = request.getResources();
        }
        return filteredList;
    }

    /**
     * Sorts in place by String.compareTo on titles, which is case-sensitive; for example "Zoom"
     * sorts before "app" because uppercase letters have lower code points. Null or empty lists are
     * left alone.
     */
    private static void sortResources(List<Resource> resourceList) {
        if (resourceList != null && resourceList.size() > 0) {
            Collections.sort(resourceList, new Comparator<Resource>() {
                public int compare(Resource res1, Resource res2) {
                    return res1.getTitle().compareTo(res2.getTitle());
                }
            });
        }
    }
}
