/*
 * Contract the host application implements so the auth code can obtain store configuration,
 * certificate validation, key managers, secure storage, HTTP clients, extra headers and the UI
 * that collects credentials. Most methods report failure with SystemException.
 */
package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;

public interface AMClientDependencies
{
  AuthRequirementsFulfiller getAuthRequirementsFulfiller(AuthRequirementsFulfillerParams authRequirementsFulfillerParams)
    throws SystemException;

  void deleteWebViewSessionCookies();

  StoreConfiguration getStore(String storeId)
    throws SystemException;

  ServerCertValidator getServerCertValidator(String url)
    throws SystemException;

  GatewayInfo[] getVPNConnectedGateways()
    throws SystemException;

  String getUserAgentHeaderValue();
  
  ResourceProvider getResourceProvider() throws SystemException;

  SecureStorage getSecureStorage() throws SystemException;

  boolean refetchCertificate(String url) throws SystemException;

  /**
   * Besides SystemException, an implementation may report that the user cancelled by throwing
   * CancelledByUserException.
   */
  KeyManager getKeyManager(KeyManagerRequestParams keyManagerRequestParams)
		  throws SystemException, CancelledByUserException;
  
  Map<String, String> getExtraHeadersForAuthRequests(String storeURLString);

  /**
   * Per their names, both timeout arguments are in milliseconds, and the boolean flags select
   * caching, redirect following and server certificate checks.
   */
  HttpClient createHttpClient(X509TrustManager trustManager, KeyManager keyManager, int connectionSoTimeoutMS, int connectionTimeoutMS, boolean enableCaching, boolean followRedirect, boolean enableServerCertValidation, String userAgentHeaderValue,
		                            CookieStore cookieStore)
		  throws SystemException;
}
