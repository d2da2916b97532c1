/*
 * Returns a new list, in input order, of the enabled resources that are applications or documents,
 * plus any SfResource flagged to be treated as an app. The request's list is only read, never
 * changed, and the search text is not used.
 */
package com.pelvaro.client.Receiver.repository.filters;

import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;

import java.util.ArrayList;
import java.util.List;

public class AppOrDocumentFilter implements IResourceFilter
{
    @Override
    public List filter(final FilterRequest filterRequest) {
        final ArrayList<Resource> list = new ArrayList<Resource>(filterRequest.getResources().size());
        for (final Resource o : (List<Resource>) filterRequest.getResources()) {
            Boolean treatAsApp = Boolean.FALSE;
            if (o instanceof SfResource) {
                treatAsApp = ((SfResource)o).isTreatAsApp();
            }
            // A desktop SfResource flagged treat-as-app is included here, which is exactly the
            // case DesktopResourceFilter leaves out.
            if (o.isEnabled() && (o.isOfType(Resource.ResourceType.APPLICATION) || treatAsApp || o.isOfType(Resource.ResourceType.DOCUMENT))) {
                list.add(o);
            }
        }
        return list;
    }
}
