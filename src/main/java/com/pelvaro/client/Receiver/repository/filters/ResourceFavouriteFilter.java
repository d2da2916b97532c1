/*
 * Keeps resources that are both enabled and marked favourite, in input order. A disabled favourite
 * is left out, and so is an enabled resource that is not a favourite.
 */
package com.pelvaro.client.Receiver.repository.filters;

import com.pelvaro.client.Receiver.repository.stores.Resource;

import java.util.ArrayList;
import java.util.List;

public class ResourceFavouriteFilter implements IResourceFilter<Resource> {
    @Override
    public List<Resource> filter(Request<Resource> request) {
        List<Resource> result = new ArrayList<>(request.getResources().size());
        for (Resource resource : request.getResources()) {
            if(resource.isEnabled() && resource.isFavourite()) {
                result.add(resource);
            }
        }
        return result;
    }
}
