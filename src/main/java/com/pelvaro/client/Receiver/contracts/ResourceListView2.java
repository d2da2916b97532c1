/*
 * Declares a resource list screen: filtering by FilterType, progress and messages, selection and
 * updates of single resources, and the current user name. It inherits attachContext from
 * ContextAware alongside its own setContext.
 */
package com.pelvaro.client.Receiver.contracts;

import android.content.Context;

import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.Resource;

public interface ResourceListView2 extends ContextAware {
    void applyFilter(boolean enabled, IResourceFilter.FilterType filterType);

    void clearFilter();

    void hideProgress();

    boolean isEmpty2();

    boolean isFilterActive();

    void refreshList();

    void selectResource(Resource resource);

    void setContext(Context context);

    void setFilterType(IResourceFilter.FilterType filterType);

    void showFilterDialog();

    void showMessage(String message);

    void showResourceList();

    void updateResource(Resource resource, boolean firstOption, boolean secondOption);

    String getUserName();
}
