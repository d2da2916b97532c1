/*
 * Keeps enabled resources whose title contains the search text, with both lowered before
 * comparing, so the search Mail matches the title Webmail.
 */
package com.pelvaro.client.Receiver.repository.filters;

import com.pelvaro.client.Receiver.repository.stores.Resource;

import java.util.ArrayList;
import java.util.List;

public class SearchResourceFilter implements IResourceFilter
{
    @Override
    public List filter(final FilterRequest filterRequest) {
        final ArrayList<Resource> list = new ArrayList<Resource>(filterRequest.getResources().size());
        // Empty search text yields an empty list, not every resource. Search text that was never
        // set is still null and throws NullPointerException here.
        if (filterRequest.getSearchText().isEmpty()) {
            return list;
        }
        final String lowerCase = filterRequest.getSearchText().toLowerCase();
        for (final Resource o : (List<Resource>) filterRequest.getResources()) {
            if (o.isEnabled() && o.getTitle().toLowerCase().contains(lowerCase)) {
                list.add(o);
            }
        }
        return list;
    }
}
