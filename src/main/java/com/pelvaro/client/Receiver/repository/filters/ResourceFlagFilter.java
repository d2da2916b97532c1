/*
 * Keeps the resources that are both enabled and marked as favourite, in input order, in a new
 * list; the search text is not used.
 */
package com.pelvaro.client.Receiver.repository.filters;

import com.pelvaro.client.Receiver.repository.stores.Resource;

import java.util.ArrayList;
import java.util.List;

public class ResourceFlagFilter implements IResourceFilter
{
    @Override
    public List filter(final FilterRequest filterRequest) {
        final ArrayList<Resource> list = new ArrayList<Resource>(filterRequest.getResources().size());
        for (final Resource e : (List<Resource>) filterRequest.getResources()) {
            if (e.isEnabled() && e.isFavourite()) {
                list.add(e);
            }
        }
        return list;
    }
}
