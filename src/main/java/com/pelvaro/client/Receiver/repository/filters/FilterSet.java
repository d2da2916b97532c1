package com.pelvaro.client.Receiver.repository.filters;

/**
 * The resource filter a store applies for each filter type; types with no filter give null.
 */
public class FilterSet {
    public IResourceFilter getFilter(IResourceFilter.FilterType type) {
        switch (type) {
            case APPLICATION:
                return new AppOrDocumentFilter();
            case DESKTOP:
                return new DesktopResourceFilter();
            case FAVORITE:
                return new ResourceFlagFilter();
            case ENABLED:
                return new AvailableResourceFilter();
            case ICA_RESOURCE:
                return new IcaResourceFilter();
            case ALL:
                return new ValidResourceFilter();
            case SEARCH:
                return new SearchResourceFilter();
            default:
                return null;
        }
    }
}
