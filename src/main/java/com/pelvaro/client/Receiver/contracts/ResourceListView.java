/*
 * View contract for the resource list: progress, messages and error codes, empty and filled
 * states, filtering by text and FilterType, favourites, and per-resource updates such as download,
 * selection and opening.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.ui.ErrorListener;

import java.util.List;

public interface ResourceListView extends ErrorListener {
    void showProgress();

    void showMessage(String error);

    void showErrorCode(final String url, final int errorCode);

    void setResourceFavorite(Resource resource, boolean favorite);

    void openResource(Resource resource);

    void setErrorVisible(boolean appError);

    void showResources(List<Resource> resources);

    void applyFilter(String filterString, IResourceFilter.FilterType filterType);

    void hideEmptyView();

    void showNoResources();

    void refreshList();

    /**
     * Passes the downloaded resource together with its ResourceType and a ttl given as a long.
     */
    void onResourceDownloaded(Resource resource, Resource.ResourceType cType, long ttl);

    /**
     * The active and autoLaunch flags of one resource are set together in a single call.
     */
    void updateResourceState(final Resource resource, final boolean active, final boolean autoLaunch);

    void onResourceSelected(Resource resource);
}
