/*
 * Maps a filter type to a filter object, creating a fresh instance on every call. Callers choose
 * how a resource list is narrowed by passing an enum value.
 */
package com.pelvaro.client.Receiver.repository.filters;

import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.repository.stores.Resource;

public class ResourceFilterFactory {
    @Nullable
    public IResourceFilter create(IResourceFilter.FilterType resourceFilterType) {
        IResourceFilter<Resource> filter;
        // A null type throws NullPointerException here, because switching on an enum reads its
        // ordinal.
        switch (resourceFilterType) {
            case APPLICATION:
                filter = new ResourceApplicationFilter();
                break;
            case DESKTOP:
                filter = new ResourceDesktopFilter();
                break;
            case ICA_RESOURCE:
                filter = new ResourceICAFilter();
                break;
            case FAVORITE:
                filter = new ResourceFavouriteFilter();
                break;
            case SEARCH:
                filter = new SearchFilter();
                break;
            case ENABLED:
                filter = new ResourceEnabledFilter();
                break;
            case ALL:
                filter = new ResourceAllFilter();
                break;
            // Any type not listed above yields null, which is why the method is marked nullable.
            // Callers must check the result before filtering.
            default:
                filter = null;
                break;
        }
        return filter;
    }
}
