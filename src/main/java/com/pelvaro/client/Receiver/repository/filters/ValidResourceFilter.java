/*
 * Returns a new list, in input order, of the enabled resources in the request; the test is the
 * same as in AvailableResourceFilter.
 */
package com.pelvaro.client.Receiver.repository.filters;

import com.pelvaro.client.Receiver.repository.stores.Resource;

import java.util.ArrayList;
import java.util.List;

public class ValidResourceFilter implements IResourceFilter
{
    @Override
    public List filter(final FilterRequest filterRequest) {
        final ArrayList<Resource> list = new ArrayList<Resource>(filterRequest.getResources().size());
        for (final Resource e : (List<Resource>) filterRequest.getResources()) {
            if (e.isEnabled()) {
                list.add(e);
            }
        }
        return list;
    }
}
