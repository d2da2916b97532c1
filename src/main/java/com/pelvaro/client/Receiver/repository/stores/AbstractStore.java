/*
 * Supplies neutral defaults for the Store contract, so concrete stores override only what they
 * need, plus a shared helper that narrows a resource list through filters taken from a FilterSet
 * and sorts it by title. Getters fall back to empty strings, null or false. setOffline, reset and
 * setGateway do nothing. Subclasses call filterResources, and the two sorting helpers exist only
 * to serve it.
 */
package com.pelvaro.client.Receiver.repository.stores;

import com.pelvaro.client.Receiver.repository.filters.FilterSet;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;

abstract class AbstractStore extends Store {
    AbstractStore(String address, URL tokenUrl, String nickname) {
        super(address, tokenUrl, nickname);
    }

    @Override
    public String getAccountId() {
        return "";
    }

    @Override
    public URI getUri() {
        return null;
    }

    @Override
    public String getAuthority() {
        return "";
    }

    @Override
    public String getCacheKey() {
        return "";
    }

    @Override
    public URL getHomeUrl() {
        return null;
    }

    @Override
    public URL getServerUrl() { return null; }

    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public boolean isRefreshable() { return false; }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public boolean isFetching() {
        return false;
    }

    @Override
    public boolean isRoaming() { return false; }

    @Override
    public void setOffline(boolean offline) { }

    @Override
    public void reset() { }

    @Override
    public String getStoreId() {
        return "";
    }

    @Override
    public List getApplications() {
        return null;
    }

    @Override
    public String getPolicyName() {
        return "";
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSessionId() {
        return null;
    }

    @Override
    public List getResources() {
        return null;
    }

    @Override
    public URI getServiceUri() {
        return null;
    }

    @Override
    public boolean isValid() { return false; }

    @Override
    public Gateway getGateway() {
        return null;
    }

    /**
     * The gateway is ignored, so getGateway keeps returning null; a subclass that keeps a gateway
     * must override both methods.
     */
    @Override
    public void setGateway(Gateway gateway) { }

    private static int compareByName(Resource a, Resource b) {
        // String.compareTo is case-sensitive, so a title "Zed" sorts before "alpha" because
        // uppercase letters have lower code points.
        return a.getTitle().compareTo(b.getTitle());
    }

    private void sortByName(List<Resource> resourceList) {
        // Null or empty lists are left untouched; otherwise the sort reorders the caller's list in
        // place.
        if (resourceList != null && resourceList.size() > 0) {
            Collections.sort(resourceList, (a, b) -> compareByName(a, b));
        }
    }

    /**
     * Looks up the ENABLED, ICA_RESOURCE and requested category filters; if any one is missing,
     * the request's resources come back unfiltered and unsorted.
     */
    protected List filterResources(FilterSet authData, IResourceFilter.FilterRequest request, IResourceFilter.FilterType type) {

        IResourceFilter enabledFilter = authData.getFilter(IResourceFilter.FilterType.ENABLED);
        IResourceFilter nativeFilter = authData.getFilter(IResourceFilter.FilterType.ICA_RESOURCE);
        IResourceFilter categoryFilter = authData.getFilter(type);

        if (enabledFilter == null || nativeFilter == null || categoryFilter == null)
            return request.getResources();

        List favList = enabledFilter.filter(request);
        new IResourceFilter.FilterRequest(favList).setSearchText(request.getSearchText());
        List nativeList = nativeFilter.filter(request);
        new IResourceFilter.FilterRequest(nativeList).setSearchText(request.getSearchText());
        // The category filter's output becomes the result and is sorted by title before it is
        // returned.
        List subscribedList = categoryFilter.filter(request);

        sortByName(subscribedList);
        return subscribedList;
    }
}
