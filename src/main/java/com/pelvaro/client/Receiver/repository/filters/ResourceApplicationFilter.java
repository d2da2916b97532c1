/*
 * Picks the enabled resources that should be listed as applications. These are resources typed
 * APPLICATION or DOCUMENT, plus any SfResource whose treat-as-app flag is set, whatever its own
 * type. Input order is kept.
 */
package com.pelvaro.client.Receiver.repository.filters;

import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;

import java.util.ArrayList;
import java.util.List;

public class ResourceApplicationFilter implements IResourceFilter<Resource>{
    @Override
    public List<Resource> filter(Request<Resource> request) {
        List<Resource> result = new ArrayList<>(request.getResources().size());
        for (Resource resource : request.getResources()) {
            Boolean isTreatAsAppEnabled = false;

            // Only SfResource carries the treat-as-app flag; other resources count as flagged off.
            if(resource instanceof SfResource) {
                SfResource sfResource = (SfResource)resource;
                isTreatAsAppEnabled = sfResource.isTreatAsAppEnabled();
            }

            // A resource passes for any one of the three reasons. For example, an enabled
            // SfResource typed DESKTOP with the flag set is kept here, and the desktop filter
            // drops it.
            if(resource.isEnabled() && (resource.isResourceType(Resource.ResourceType.APPLICATION) || isTreatAsAppEnabled || resource.isResourceType(Resource.ResourceType.DOCUMENT))) {
                result.add(resource);
            }
        }
        return result;
    }
}
