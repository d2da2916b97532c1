/*
 * Keeps enabled desktop resources in a new list, in input order, but leaves out any SfResource
 * flagged to be treated as an app, since AppOrDocumentFilter takes those instead.
 */
package com.pelvaro.client.Receiver.repository.filters;

import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;

import java.util.ArrayList;
import java.util.List;

public class DesktopResourceFilter implements IResourceFilter
{
    @Override
    public List filter(final FilterRequest filterRequest) {
        final ArrayList<Resource> list = new ArrayList<Resource>(filterRequest.getResources().size());
        for (final Resource o : (List<Resource>) filterRequest.getResources()) {
            // Items that are not SfResource default to false, so every enabled desktop of another
            // class passes.
            Boolean treatAsApp = Boolean.FALSE;
            if (o instanceof SfResource) {
                treatAsApp = ((SfResource)o).isTreatAsApp();
            }
            if (o.isEnabled() && o.isOfType(Resource.ResourceType.DESKTOP) && !treatAsApp) {
                list.add(o);
            }
        }
        return list;
    }
}
