/*
 * Picks the enabled DESKTOP resources in their original order. It leaves out any SfResource
 * flagged treat-as-app, so such a desktop appears with the applications instead of twice.
 */
package com.pelvaro.client.Receiver.repository.filters;

import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;

import java.util.ArrayList;
import java.util.List;

public class ResourceDesktopFilter implements IResourceFilter<Resource> {
    @Override
    public List<Resource> filter(Request<Resource> request) {
        List<Resource> result = new ArrayList<>(request.getResources().size());
        for (Resource resource : request.getResources()) {
            Boolean isTreatAsAppEnabled = false;

            // A resource that is not an SfResource keeps the default false, so only its type and
            // enabled state decide here.
            if(resource instanceof SfResource) {
                SfResource sfResource = (SfResource)resource;
                isTreatAsAppEnabled = sfResource.isTreatAsAppEnabled();
            }
            if(resource.isEnabled() && resource.isResourceType(Resource.ResourceType.DESKTOP) && !isTreatAsAppEnabled) {
                result.add(resource);
            }
        }
        return result;
    }
}
