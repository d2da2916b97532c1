/*
 * Fetches a launch URL for a resource in either a PNA store or a web-interface store. addResource
 * validates the request, picks the store by its type, takes the URL to request from the request's
 * user name, and calls resolveStoreUrl or resolveWiStoreUrl; both run fetchLaunchUrl with the
 * other store slot null. fetchLaunchUrl does the HTTP exchange and records any failure through
 * setResult or handleException. addResource therefore records only success, returning the URL as
 * the response message.
 */
package pna.api;

import android.webkit.CookieManager;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.authMan.PNAResponse;
import com.pelvaro.client.Receiver.repository.stores.CitrixWiStore;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.util.HttpUtil;

import http.client.CustomHttpGet;
import app.auth2.AuthServiceClient;
import app.factory.ServiceLocator;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;

import java.io.InputStream;

public class PnaUrlService extends ApiService implements IApiService.ResourceApi
{
   /**
    * Both resolvers turn an empty launch URL into null, so callers need only one check.
    */
   private String resolveStoreUrl(final PnaStore store, final String resourceId)
   {
      String launchUrl = null;

      launchUrl = this.fetchLaunchUrl(store, null, resourceId);
      if(launchUrl == null || launchUrl.isEmpty())
      {
         return null;
      }

      return launchUrl;
   }

   private String resolveWiStoreUrl(final CitrixWiStore store, final String resourceId)
   {
      String launchUrl = null;

      launchUrl = this.fetchLaunchUrl(null, store, resourceId);
      if(launchUrl == null || launchUrl.isEmpty())
      {
         return null;
      }

      return launchUrl;
   }

   /**
    * At least one store must be non-null. pnaStore's nickname wins when both are set, and with
    * both null the nickname lookup throws NullPointerException, which the AMException handler does
    * not catch.
    */
   private String fetchLaunchUrl(final PnaStore pnaStore, final CitrixWiStore wiStore, final String resourceId)
   {
      final AuthServiceClient proxy = ServiceLocator.getDataStore();
      AMParams.AMAuthFlags amParams = null;
      try
      {
         final String nickName = (pnaStore != null) ? pnaStore.getNickname() : wiStore.getNickname();
         amParams = this.createAmParams(nickName);
      }
      catch(final AMException e)
      {
         this.handleException(e, e.getType(), null);
         return null;
      }
      if(amParams == null)
      {
         this.setResult(false, ErrorType.ERROR_PNA_ICA_AM_PARAMS_NULL);
         return null;
      }

      PNAResponse response = null;

      // build request
      final CustomHttpGet request = new CustomHttpGet(resourceId);
      // resourceId is used directly as the request URL.
      HttpUtil.addCommonGetHeaders(request);
      HttpUtil.setGetAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_PNA_ICA_CONTENT_TYPE);
      request.setRedirecting(true);

      // copy cookies into request
      final CookieManager cookieManager = CookieManager.getInstance();
      // Cookies that the Android WebView cookie store holds for that URL are copied into the
      // Cookie header, so cookies set by earlier WebView traffic are sent with this fetch.
      final String cookies = cookieManager.getCookie(resourceId);
      HttpUtil.setCookieHeader(request, cookies);

      try
      {
         response = proxy.fetchPnaResponseSimple(amParams, request);
      }
      catch(final AMException e)
      {
         this.handleException(e, e.getType(), null);
         return null;
      }

      // The checks run in order: no response, a reported PNA error, then a missing body stream,
      // each with its own error code. A reported error is converted through its toErrorType.
      if(response == null)
      {
         this.setResult(false, ErrorType.ERROR_PNA_ICA_URL_RESPONSE_NULL);
         return null;
      }

      final PNAResponse.PNAError error = response.getError();
      if(error != null)
      {
         this.setResult(false, error.toErrorType());
         return null;
      }

      final InputStream stream = response.getStream();
      if(stream == null)
      {
         this.setResult(false, ErrorType.ERROR_PNA_ICA_URL_OUTPUT_STREAM_NULL);
         return null;
      }

      // The body is read fully into the launch URL before the stream is closed.
      final String launchUrl = this.readStream(stream);
      AMUtils.closeQuietly(stream);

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

      PnaStore pnaStore = null;
      CitrixWiStore wiStore = null;
      // Store types other than CITRIX_PNA and CITRIX_WI_STORE leave both stores null, so launchUrl
      // stays null and the response is built with no result recorded here.
      if(request.getStore().getStoreType() == Store.StoreType.CITRIX_PNA)
      {
         pnaStore = (PnaStore) request.getStore();
      }
      else if(request.getStore().getStoreType() == Store.StoreType.CITRIX_WI_STORE)
      {
         wiStore = (CitrixWiStore) request.getStore();
      }

      // check if we have a distinct resource id param
      final String resourceId = request.getUserName();
      // Only null is rejected here; an empty id goes on to the request.
      if(resourceId == null)
      {
         this.setResult(false, ErrorType.ERROR_PNA_ICA_URL_LAUNCH_URI_NULL);
         return this.buildResourceResult(request);
      }

      // resolve launch url
      String launchUrl = null;
      if(pnaStore != null)
      {
         launchUrl = this.resolveStoreUrl(pnaStore, resourceId);
      }
      else if(wiStore != null)
      {
         launchUrl = this.resolveWiStoreUrl(wiStore, resourceId);
      }
      if(launchUrl == null)
      {
         return this.buildResourceResult(request);
      }

      this.setResult(true, null);
      final MessageResponse response = this.buildResourceResult(request);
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
            return ErrorType.ERROR_PNA_ICA_URL_STORE_NULL;
         case STORE_URL_NULL:
            return ErrorType.ERROR_PNA_ICA_URL_NO_STORE_URL;
         default:
            return ErrorType.ERROR_PNA_ICA_URL_INVALID_REQUEST;
      }
   }

   @Override
   protected ResponseType responseTypeFor(final boolean success)
   {
      return success ? ResponseType.ICA_FOUND : ResponseType.ICA_NOT_FOUND;
   }
}
