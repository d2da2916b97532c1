/*
 * Copies the enabled resources of a request into a new list sized to the input, keeping their
 * order. The result is empty when no resource is enabled.
 */
package com.pelvaro.client.Receiver.repository.filters;

import com.pelvaro.client.Receiver.repository.stores.Resource;

import java.util.ArrayList;
import java.util.List;

public class ResourceEnabledFilter implements IResourceFilter<Resource> {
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
