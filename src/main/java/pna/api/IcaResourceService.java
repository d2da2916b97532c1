/*
 * Answers a resource request by turning it into a launch URL. addResource checks the request,
 * reads the launch URI from the request's user name and the resource id from its password, and
 * hands both to the inherited executePnaIcaRequest via resolveLaunchUrl. Each exit records its
 * outcome with setResult before building the response, except a failed launch URL, which builds
 * the response without recording one here. The two overrides supply this service's error codes and
 * response types to the shared ApiService logic.
 */
package pna.api;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.URI;

import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;

public class IcaResourceService extends ApiService implements IApiService.ResourceApi
{
   private String resolveLaunchUrl(final PnaStore store, final String resourceId, final URI launchUri)
   {
      String launchUrl = null;

      launchUrl = this.executePnaIcaRequest(store, resourceId, null, launchUri, null);
      // An empty launch URL is turned into null, so the caller needs only one check.
      if(launchUrl == null || launchUrl.isEmpty())
      {
         return null;
      }

      return launchUrl;
   }

   @Override
   public MessageResponse addResource(final ResourceStoreRequest request)
   {
      this.setRequest(request);

      // validate request
      final ErrorType res = this.validateRequest(request);
      if(res != null)
      {
         this.setResult(false, res);
         return this.buildResourceResult(request);
      }

      PnaStore store = null;
      // A store of any other type leaves store null, and it is passed on as null rather than
      // rejected.
      if(request.getStore() instanceof PnaStore)
      {
         store = (PnaStore) request.getStore();
      }

      final URI launchUri = UrlUtil.toUri(request.getUserName());
      if(launchUri == null)
      {
         this.setResult(false, ErrorType.ERROR_PNA_ICA_LAUNCH_URI_NULL);
         return this.buildResourceResult(request);
      }

      // check if we have a distinct resource id param
      String resourceId = request.getPassword();
      if(resourceId == null)
      {
         this.setResult(false, ErrorType.ERROR_PNA_ICA_RESOURCE_NULL);
         return this.buildResourceResult(request);
      }

      // resolve launch url
      final String launchUrl = this.resolveLaunchUrl(store, resourceId, launchUri);
      if(launchUrl == null)
      {
         return this.buildResourceResult(request);
      }

      this.setResult(true, null);
      final MessageResponse response = this.buildResourceResult(request);
      // On success the launch URL travels back as the response message.
      response.setMessage(launchUrl);

      return response;
   }

   @Override
   protected ErrorType mapServiceError(final ApiService.ServiceErrorType serviceError)
   {
      // Only the missing-store and missing-store-URL cases get their own codes; every other
      // service error becomes the invalid-request code.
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
}
