/*
 * Adapts the shared ICA resource service to PNA stores. addResource rejects any request whose
 * store is not a PnaStore with a secondary web URI, then defers to the inherited addResource.
 * fetchIcaForResource uses that same secondary URI to fetch a launch label for one resource. The
 * remaining overrides give the base class PNA-specific error codes, response types and the
 * accepted resource type.
 */
package pna.api;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.PnaResource;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;

import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;

import ica.AbstractIcaResourceService;

public class PnaIcaService extends AbstractIcaResourceService
{
   @Override
   public MessageResponse addResource(final ResourceStoreRequest request)
   {
      boolean validSecondaryUri = false;
      PnaStore store = null;
      final Store requestStore = request.getStore();

      // check store
      if(requestStore instanceof PnaStore)
      {
         store = (PnaStore) requestStore;
      }

      // check if we have a secondary web uri
      if(store != null && store.getSecondaryWebUri() != null)
      {
         validSecondaryUri = true;
      }

      // A store that is not a PnaStore and a missing secondary URI both produce the same
      // launch-URI error.
      if(validSecondaryUri == false)
      {
         this.setResult(false, ErrorType.ERROR_PNA_ICA_LAUNCH_URI_NULL);
         return this.buildResourceResult(request);
      }

      return super.addResource(request);
   }

   @Override
   protected ErrorType mapServiceError(final ApiService.ServiceErrorType serviceError)
   {
      switch(serviceError)
      {
         case STORE_NULL:
            return ErrorType.ERROR_PNA_ICA_STORE_NULL;
         case STORE_URL_NULL:
            return ErrorType.ERROR_PNA_ICA_NO_STORE_URL;
         default:
            return ErrorType.ERROR_PNA_ICA_INVALID_REQUEST;
      }
   }

   @Override
   protected ResponseType responseTypeFor(final boolean success)
   {
      return success ? ResponseType.ICA_FOUND : ResponseType.ICA_NOT_FOUND;
   }

   /**
    * store must be a PnaStore and item a PnaResource, or the casts throw ClassCastException. No
    * resource id is passed, only the item, the secondary URI and the session id. Returns -1 for a
    * null or empty label, and 0 after storing the label on the item.
    */
   @Override
   public int fetchIcaForResource(final Store store, final Resource item, final String appSessionId)
   {
      final PnaStore pnaStore = (PnaStore) store;
      final PnaResource pnaItem = (PnaResource) item;

      final String label = this.executePnaIcaRequest(pnaStore, null, pnaItem, pnaStore.getSecondaryWebUri(), appSessionId);

      if(label == null || label.isEmpty())
      {
         return -1;
      }
      else
      {
         pnaItem.setLabel(label);
         return 0;
      }
   }

   @Override
   public ErrorType getInvalidTypeError()
   {
      return ErrorType.ERROR_PNA_ICA_RESOURCE_INVALID_TYPE;
   }

   @Override
   public ErrorType getNullResourceError()
   {
      return ErrorType.ERROR_PNA_ICA_RESOURCE_NULL;
   }

   @Override
   public boolean isSupportedResource(final Resource item)
   {
      return item instanceof PnaResource;
   }
}
