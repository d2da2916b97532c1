/*
 * Checks, in the background, that the servers named in a parsed discovery document can be reached
 * over HTTPS. doInBackground takes the first store and requests its gateway location with a client
 * whose trust manager is built from a CertificateValidator. When that check ends in an I/O or
 * generic failure, it falls back to requesting the store's discovery URL. onPostExecute sends the
 * final ValidationResult to the success or failure callback, and the hook registered in
 * onPreExecute reports cancellation separately.
 */
package com.pelvaro.client.deliveryservices.servicerecord.asynctasks;

import android.util.Log;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.certificatehandling.AcceptUserSelectedCertsTrustManager;
import com.pelvaro.client.certificatehandling.CertificateRejectedByUserException;
import com.pelvaro.client.certificatehandling.CertificateValidator;
import com.pelvaro.client.deliveryservices.servicerecord.asynctasks.params.ServiceRecordValidationParams;
import com.pelvaro.client.deliveryservices.servicerecord.asynctasks.results.ServiceRecordValidationResult;
import com.pelvaro.client.deliveryservices.servicerecord.asynctasks.results.ServiceRecordValidationResult.ValidatedServer;
import com.pelvaro.client.deliveryservices.servicerecord.asynctasks.results.ServiceRecordValidationResult.ValidationResult;
import com.pelvaro.client.deliveryservices.servicerecord.parser.GatewayInfo;
import com.pelvaro.client.deliveryservices.servicerecord.parser.StoreInfo;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;

import java.io.IOException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.HttpParams;

public class ServiceRecordValidationTask extends IAsyncTask.DefaultDelegate<ServiceRecordValidationParams, Void, ServiceRecordValidationResult>
{
  private static final String TAG = "ServiceRecordValidationTask";
  /**
   * Gateway and store URLs get an HTTPS check only when their protocol equals this exact string.
   */
  private static final String HttpsProtocol = "https";
  
  private ServiceRecordValidationCallback m_callback;
  private AsyncTaskEventSinks.UIEventSink m_uiCallback;
  
  public ServiceRecordValidationTask(AsyncTaskEventSinks.UIEventSink uiCallback, ServiceRecordValidationCallback completionCallback)
  {
    m_callback = completionCallback;
    m_uiCallback = uiCallback;
  }
  
  @Override
  public void onPreExecute(final IAsyncTask<ServiceRecordValidationParams, Void, ServiceRecordValidationResult> task)
  {
    Log.d(TAG, "onPreExecute");
    
    // Cancellation from the UI cancels the task and notifies the callback without a result.
    m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
      @Override
      public void onCancelled()
      {
        task.cancel(true);
        m_callback.onServiceRecordValidationCancelled();
      }}, true);
  }

  @Override
  public ServiceRecordValidationResult doInBackground(IAsyncTask<ServiceRecordValidationParams, Void, ServiceRecordValidationResult> task, ServiceRecordValidationParams... args)
  {
    Log.d(TAG, "doInBackground entry");
    
    long now = System.currentTimeMillis();
    
    ServiceRecordValidationResult result = new ServiceRecordValidationResult();
    ServiceRecordValidationParams params = args[0];
    
    // Only the first store is validated.
    StoreInfo siteInfo = params.parser.m_stores.get(0);
    
    if (null != siteInfo)
    {
      // The gateway is checked before the store; discoveryURL holds the gateway location, or null
      // when the store lists no gateways.
      URL discoveryURL = getDefaultGateway(siteInfo);
      URL storeURL = siteInfo.discoveryUrl;
      
      try
      {
        if (null != discoveryURL)
        {
          if (discoveryURL.getProtocol().equals(HttpsProtocol))
          {
            Log.d(TAG, "Validating default gateway URL " + discoveryURL.toExternalForm());
            
            // A separate client is built for the gateway so that its trust manager, fed by the
            // context and handler in params, decides on certificates; params.httpClient is used
            // only for the store fallback.
            HttpClient gatewayClient = HttpClientHelper.createHttpClient(10000, 60000, null,
                AcceptUserSelectedCertsTrustManager.getInstance(new CertificateValidator(params.context, params.handler, params.context.getResources())));
            
            result.validationResult = checkServerCertValidity(discoveryURL, gatewayClient);
  
            if (ValidationResult.ValidationSucceeded == result.validationResult)
            {
              Log.d(TAG, "Successfully validated default gateway");
              
              result.validatedServer = ValidatedServer.ValidatedDefaultGateway;
            }
          }
          else
          {
            // A non-https gateway fails outright with ValidationFailedNotHttps, which the fallback
            // below does not retry.
            Log.e(TAG, "Default gateway had non-https address, validation fails");
            result.validationResult = ValidationResult.ValidationFailedNotHttps;
          }
        }
        
        // We did not successfully validate the gateway, so now we will
        // specifically validate the discovery document URL.
        if (ValidationResult.ValidationFailedIoException == result.validationResult ||
            ValidationResult.ValidationFailedOther == result.validationResult)
        {
          // Only I/O and generic failures reach this store check; an untrusted certificate or a
          // non-https gateway stays a failure, and a validated gateway skips it.
          Log.d(TAG, "Validating store URL " + storeURL); 
          
          if (storeURL.getProtocol().equals(HttpsProtocol))
          {
            result.validationResult = isDocumentReachable(storeURL, params.httpClient);
          }
          else
          {
            // A plain-http store address is accepted without any request, so the result becomes
            // success even though the gateway check failed.
            Log.d(TAG, "https not being used for storefront address - validation succceeds");
            result.validationResult = ValidationResult.ValidationSucceeded;
          }
        }
      }
      catch (NoSuchAlgorithmException e)
      {
        // Any of these three exceptions, thrown while building the gateway client or running the
        // checks, maps to ValidationFailedOther.
        e.printStackTrace();
        result.validationResult = ValidationResult.ValidationFailedOther; 
      }
      catch (KeyStoreException e)
      {
        e.printStackTrace();
        result.validationResult = ValidationResult.ValidationFailedOther; 
      } catch (IllegalArgumentException e) {
    	e.printStackTrace();
        result.validationResult = ValidationResult.ValidationFailedOther; 
      }
    }
    
    // now becomes the elapsed time in milliseconds for the log line.
    now = System.currentTimeMillis() - now;
    
    Log.d(TAG, "doInBackground result = " + result.validationResult + " time = " + now);
    
    return result;
  }
  
  /**
   * Returns the default gateway's location, else the first listed gateway's, else null; for
   * gateways A and B with no default, A's location is returned.
   */
  private static URL getDefaultGateway(StoreInfo siteInfo) {
	  GatewayInfo info = siteInfo.getDefaultGateway();
	  if (null == info && !siteInfo.gateways.isEmpty()) {
		  // Just take first in the list if there's no default gateway.
		  info = siteInfo.gateways.get(0);
	  }
	  return (null != info) ? info.location : null;
  }
  
  @Override
  public void onPostExecute(IAsyncTask<ServiceRecordValidationParams, Void, ServiceRecordValidationResult> task, ServiceRecordValidationResult result)
  {
    // Only ValidationSucceeded counts as success; every other value, including the not-https and
    // untrusted-certificate results, goes to the failure callback.
    if (ValidationResult.ValidationSucceeded == result.validationResult)
    {
      m_callback.onServiceRecordValidationSucceeded(result);
    }
    else
    {
      m_callback.onServiceRecordValidationFailed(result);
    }
  }
  
  /**
   * Any completed response counts as success whatever its status code, since getting one over
   * HTTPS means the handshake and certificate check passed. An SSLException caused by
   * CertificateRejectedByUserException maps to ValidationFailedUntrustedCert and other SSL errors
   * map to ValidationFailedOther. Remaining I/O errors map to ValidationFailedIoException, and
   * anything else maps to ValidationFailedOther. SSLException is caught before IOException, which
   * it extends.
   */
  private static ValidationResult checkServerCertValidity(URL discoveryURL, HttpClient httpClient)
  {
    ValidationResult result = ValidationResult.ValidationFailedOther;
    
    try
    {
      HttpGet httpGet = new HttpGet(discoveryURL.toExternalForm());
      
      HttpResponse response = httpClient.execute(httpGet);
      
      // The body is consumed only to release the connection; its content is not examined.
      response.getEntity().consumeContent();
      
      result = ValidationResult.ValidationSucceeded;
    }
    catch (SSLException e)
    {
      e.printStackTrace();
      if (e.getCause() instanceof CertificateRejectedByUserException) {
        result = ValidationResult.ValidationFailedUntrustedCert;
      }
      else {
        result = ValidationResult.ValidationFailedOther;
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
      result = ValidationResult.ValidationFailedIoException;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      result = ValidationResult.ValidationFailedOther;
    }
    
    return result;
  }
  
  /**
   * Unlike the gateway check, this one needs status 200, so a 404 after redirects yields
   * ValidationFailedNoDiscoveryDocument. A ClientProtocolException leaves the initial
   * ValidationFailedOther; it is caught before IOException, its superclass, so it never becomes an
   * I/O failure.
   */
  private static ValidationResult isDocumentReachable(URL discoveryURL, HttpClient httpClient)
  {
    ValidationResult result = ValidationResult.ValidationFailedOther;
    HttpGet httpGet = new HttpGet(discoveryURL.toExternalForm());
    HttpEntity entity = null;
    
    try
    {
      // Follow redirects.
      HttpParams params = httpGet.getParams();
      HttpClientParams.setRedirecting(params, true);
      
      HttpResponse response = httpClient.execute(httpGet);
      entity = response.getEntity();
      int statusCode = response.getStatusLine().getStatusCode();
      
      Log.v(TAG, "Request for discovery document at " + discoveryURL.toExternalForm() + " returned status " + statusCode);
      
      if (200 == statusCode)
      {
        result = ValidationResult.ValidationSucceeded;
      }
      else
      {
        result = ValidationResult.ValidationFailedNoDiscoveryDocument;
      }
    }
    catch (SSLException ex)
    {
      ex.printStackTrace();
      if (ex.getCause() instanceof CertificateRejectedByUserException)
      {
        result = ValidationResult.ValidationFailedUntrustedCert;
      }
      else
      {
        result = ValidationResult.ValidationFailedOther;
      }
    }
    catch (ClientProtocolException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      result = ValidationResult.ValidationFailedIoException;
    }
    
    // Clean up the connection if needed
    if (null != entity)
    {
      // The entity is consumed after any outcome that produced a response, so a non-200 reply also
      // releases its connection; a failure while consuming is ignored.
      try
      {
        entity.consumeContent();
      } 
      catch (IOException e)
      {
        // Nothing to do here, after all we're just trying to clean up
      }
    }
    
    return result;
  }
}
