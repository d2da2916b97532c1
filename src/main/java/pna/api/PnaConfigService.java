/*
 * Loads a PNA store's configuration document and attaches it to the store. executeRequest runs
 * five steps in order: validate the request, ask the logon client for a redirect path, append that
 * path to the store URL when it names config.xml, derive the config URI from the store URL, then
 * fetch and parse the document in fetchConfig. Steps 4 and 5 read the store URL that step 3 may
 * have rewritten, so the order matters. Failures inside fetchConfig are recorded through
 * handleException, so the caller builds the result without setting one.
 */
package pna.api;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AMUtils;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.StreamUtils;
import com.pelvaro.client.Receiver.util.UrlUtil;

import http.client.CustomHttpGet;
import app.auth2.AuthServiceClient;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.parse.DocumentParser;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

public class PnaConfigService extends ApiService implements IApiService.StoreApi
{
   /**
    * Logs the store URL at warning level, then lets UrlUtil derive the config URI; the caller
    * handles a null result.
    */
   private URI resolveConfigUri(final URL url)
   {
      AppLogger.warn("PNAConfig", "getPNAgentConfig for :" + url.toString());
      final URI configUri = UrlUtil.getPnaConfigUri(url);
      return configUri;
   }

   /**
    * Sends a GET for the config through the logon client's session stream, with common headers,
    * the PNA-config accept type and redirects followed, then parses the body into a PNAConfig.
    * Each failing step calls handleException and returns null. The open stream is passed to
    * handleException only in the two parser failures, since earlier failures have no stream yet.
    */
   private PNAConfig fetchConfig(final URI pnaConfigUri, final String nickName)
   {
      final AuthServiceClient proxy = ServiceLocator.getDataStore();
      AMParams.AMAuthFlags amParams;
      try
      {
         amParams = this.createAmParams(nickName);
      }
      catch(final AMException e)
      {
         AppLogger.info("PNAConfig", AppLogger.stackTraceOf(e));
         this.handleException(e, e.getType(), null);
         return null;
      }

      InputStream response = null;
      DocumentParser parser = null;

      final CustomHttpGet request = new CustomHttpGet(pnaConfigUri);
      HttpUtil.addCommonGetHeaders(request);
      HttpUtil.setGetAcceptHeader(request, HttpUtil.AcceptHeaderType.ACCEPT_PNA_CONFIG_CONTENT_TYPE);
      request.setRedirecting(true);
      // fetch response
      try
      {
         response = proxy.fetchSessionInfoStream(amParams, request);
      }
      catch(final AMException e)
      {
         this.handleException(e, e.getType(), null);
         return null;
      }

      try
      {
         parser = ServiceFactory2.createPNAgentConfigParser();
      }
      catch(final XmlPullParserException e)
      {
         this.handleException(e, ErrorType.ERROR_PNA_CONFIG_XML_PARSER_INSTANTIATION_EXCEPTION, response);
         return null;
      }

      // parse response
      try
      {
         // The stream is closed only after a successful parse, just before the parsed object is
         // generated.
         parser.parse(response);
      }
      catch(final ParserException e)
      {
         this.handleException(e, ErrorType.ERROR_PNA_CONFIG_XML_PARSER_PARSING_EXCEPTION, response);
         return null;
      }

      // clean up input stream quietly
      AMUtils.closeQuietly(response);

      // fetch and return config object
      return (PNAConfig) parser.generate();
   }

   @Override
   public BaseResponse executeRequest(final BaseRequest request)
   {
      /*
       * step 1. 
       * validate request
       */
      final ErrorType res = this.validateRequest(request);
      final AuthServiceClient proxy = ServiceLocator.getDataStore();

      this.setRequest(request);

      if(res != null)
      {
         this.setResult(false, res);
         return this.buildStoreResult(request);
      }

      /*
       * step 2. 
       * fetch the configuration path
       */

      String configurationPath = null;
      // A logon failure is only logged. configurationPath then stays null, and step 3 leaves the
      // store URL unchanged.
      try
      {
         // extract configuration path
         final String configPath = proxy.startLogon(this.getRequest().getSessionKey(), false, false).getLegacySetClientResponseBody();
         if(configPath != null)
         {
            configurationPath = StreamUtils.extractRedirectPath(configPath);
         }
      }
      catch(final AuthManException e)
      {
         AppLogger.info("PNAConfig", AppLogger.stackTraceOf(e));
      }

      /*
       * step 3, 
       * set the path to the store url
       */
      PnaStore store = null;
      try
      {
         // Only a CITRIX_PNA store is kept; any other type leaves store null and ends in the
         // invalid-store error below.
         if(request.getStore().getStoreType() == Store.StoreType.CITRIX_PNA)
         {
            store = (PnaStore) request.getStore();
            if(configurationPath != null && !configurationPath.isEmpty())
            {
               // The suffix test ignores case, so a path ending in Config.XML passes. The path is
               // appended only if the store URL does not already end in config.xml, so a URL that
               // already names it is left as is.
               if(configurationPath.toLowerCase().endsWith("config.xml".toLowerCase()))
               {
                  final URL storeUrl = store.getUrl();
                  if(!UrlUtil.pathEndsWith(storeUrl, "config.xml"))
                  {
                     final URI uri = UrlUtil.appendPathToUrl(storeUrl, configurationPath);
                     store.setUrl(new URL(uri.toString()));
                  }
               }
               else
               {
                  // A non-empty redirect path that does not name config.xml is treated as an
                  // unexpected response and stops the request.
                  this.setResult(false, ErrorType.ERROR_PNA_CONFIG_RESPONSE_UNEXPECTED);
                  return this.buildStoreResult(request);
               }
            }
         }
      }
      catch(final MalformedURLException e)
      {
         // A malformed rebuilt URL is only logged; the store keeps its previous URL and processing
         // continues.
         AppLogger.info("PNAConfig", AppLogger.stackTraceOf(e));
      }

      if(store == null)
      {
         this.setResult(false, ErrorType.ERROR_PNA_CONFIG_INVALID_STORE);
         return this.buildStoreResult(request);
      }

      /*
       * step 4, 
       * fetch the pna config uri from url
       */
      // build request
      final URI pnaConfigUri = this.resolveConfigUri(store.getUrl());
      if(pnaConfigUri == null)
      {
         this.setResult(false, ErrorType.ERROR_PNA_CONFIG_URI_NULL);
         return this.buildStoreResult(request);
      }

      /*
       * step 5, 
       * fetch the config object and store it
       */
      final PNAConfig config = this.fetchConfig(pnaConfigUri, request.getStore().getNickname());
      if(config == null)
      {
         return this.buildStoreResult(request);
      }

      // Success is recorded only after the parsed config has been stored on the store.
      store.setConfig(config);
      this.setResult(true, null);

      return this.buildStoreResult(request);
   }

   @Override
   protected ErrorType mapServiceError(final ApiService.ServiceErrorType serviceError)
   {
      // Only the missing-store and missing-store-URL cases get their own codes; every other
      // service error becomes the invalid-request code.
      switch(serviceError)
      {
         case STORE_NULL:
            return ErrorType.ERROR_PNA_CONFIG_STORE_NULL;
         case STORE_URL_NULL:
            return ErrorType.ERROR_PNA_CONFIG_NO_STORE_URL;
         default:
            return ErrorType.ERROR_PNA_CONFIG_INVALID_REQUEST;
      }
   }

   @Override
   protected ResponseType responseTypeFor(final boolean success)
   {
      return success ? ResponseType.PNA_CONFIG_FOUND : ResponseType.PNA_CONFIG_NOT_FOUND;
   }
}
