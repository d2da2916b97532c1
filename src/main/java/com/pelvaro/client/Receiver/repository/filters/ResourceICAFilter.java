/*
 * Keeps resources whose client type is ICA, in input order. Unlike the other filters it does not
 * check the enabled flag, so disabled ICA resources pass too.
 */
package com.pelvaro.client.Receiver.repository.filters;

import com.pelvaro.client.Receiver.repository.stores.Resource;

import java.util.ArrayList;
import java.util.List;

public class ResourceICAFilter implements IResourceFilter<Resource> {
    @Override
    public List<Resource> filter(Request<Resource> request) {
        List<Resource> result = new ArrayList<>(request.getResources().size());
        for (Resource resource : request.getResources()) {
            if (resource.isClientType(Resource.ClientType.ICA)) {
                result.add(resource);
            }
        }
        return result;
    }
}
