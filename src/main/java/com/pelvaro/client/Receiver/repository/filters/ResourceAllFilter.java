/*
 * Keeps the enabled resources of a request in a new list, in their original order. Disabled ones
 * are dropped, and the request's own list is only read, never changed.
 */
package com.pelvaro.client.Receiver.repository.filters;

import com.pelvaro.client.Receiver.repository.stores.Resource;

import java.util.ArrayList;
import java.util.List;

public class ResourceAllFilter implements IResourceFilter<Resource> {
    @Override
    public List<Resource> filter(Request<Resource> request) {
        List<Resource> result = new ArrayList<>(request.getResources().size());
        for (Resource resource : request.getResources()) {
            if (resource.isEnabled()) {
                result.add(resource);
            }
        }
        return result;
    }
}
