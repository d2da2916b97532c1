/*
 * Returns the enabled resources whose title contains the search query, ignoring case by
 * lowercasing both the query and each title.
 */
package com.pelvaro.client.Receiver.repository.filters;

import com.pelvaro.client.Receiver.repository.stores.Resource;

import java.util.ArrayList;
import java.util.List;

public class SearchFilter implements IResourceFilter<Resource> {
    @Override
    public List<Resource> filter(Request<Resource> filterRequest) {
        List<Resource> result = new ArrayList<>(filterRequest.getResources().size());
        // An empty query yields an empty list rather than every resource.
        if (!filterRequest.getSearchQuery().isEmpty()) {
            // For example, the query "Mail" matches the title "Outlook Mail" once both are lower
            // case.
            String searchQuery = filterRequest.getSearchQuery().toLowerCase();
            for (Resource resource : filterRequest.getResources()) {
                if (resource.isEnabled() && resource.getTitle().toLowerCase().contains(searchQuery)) {
                    result.add(resource);
                }
            }
        }
        return result;
    }
}
