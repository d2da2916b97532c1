/*
 * Decides whether the user of a store counts as logged on, either from cached state alone or by
 * checking with the server. The cached check looks up the store's configuration and asks the token
 * caches for primary tokens (by store name and by store URL) and for gateway sessions (by store
 * name and by the store's gateways). It then picks which of these count, based on the connectivity
 * of the route. The live check first runs the cached check, and only if that is not LoggedOff does
 * it send a GET to the store's web URL through AuthMan, treating HTTP 200 as LoggedOn.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.AuthMan.LogonStatus;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.Route.Connectivity;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AccessDeniedException;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.InteractionNotAllowedException;
import com.pelvaro.auth.exceptions.NetworkException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

import citrix.auth.api.RequestParams;

/**
 * Helper class to check logon status data given a storeName
 *
 */
public class LogonStatusChecker
{
  /**
   * Passes null connectivity, so the overload works it out from the current network route.
   */
  public static LogonStatus getCachedLogonStatus(AuthManComponents a_components, String a_storeName)
  {
    return getCachedLogonStatusForConnectivity(a_components, a_storeName, null);
  }
  
  /**
   * A null a_connectivity makes the method look up the route, and if that also gives nothing, any
   * cached primary token or gateway session counts as logged on.
   */
  public static LogonStatus getCachedLogonStatusForConnectivity(AuthManComponents a_components, String a_storeName, Connectivity a_connectivity)
  {
    // Stays LoggedOff unless one of the connectivity branches below finds matching cached data.
    LogonStatus res = LogonStatus.LoggedOff;
    StoreConfiguration storeConfig = null;
    try
    {
      // A missing store and a configuration error both give LoggedOff without querying the token
      // caches.
      storeConfig = a_components.getConfig().getStoreConfiguration(a_storeName);
      if(storeConfig == null)
      {
        AuthUtils.logDebugFormatted("getCachedLogonStatusForStore could not find store %s returns LoggedOff",a_storeName); 
        return res;
      }
    }
    catch(AuthManException e)
    {
      return LogonStatus.LoggedOff; 
    }
    TokenCaches tsCaches = a_components.getTokenCaches(); 
    // if the token cache has primary tokens that is the best indicator to check
    boolean hasPrimaryTokenByStoreId = tsCaches.hasPrimaryTokenForStore(a_storeName); 
    //check by service url
    AMUrl stUrl = storeConfig.getStoreUrl(); 
    // A null store URL is only logged, and the URL lookup below still runs with it.
    if(stUrl == null)
    {
      AuthUtils.logDebug("getCachedLogonStatusForStore is being used with a NULL token service URL. Check data supplied in the StoreConfiguration.");
    }
    boolean hasPrimaryTokenByServiceUrl = tsCaches.hasPrimaryTokenForUrl(stUrl);
    // check for gateway sessions
    boolean hasGatewaySessionByStoreId = tsCaches.hasAgSessionForStore(a_storeName);
    boolean hasGatewayByCommonGatewayLogon = tsCaches.hasAgSessionForGateways(storeConfig.getGateways()); 
    // Either kind of gateway match counts; the two are only logged separately.
    boolean hasGatewayLogon = hasGatewaySessionByStoreId || hasGatewayByCommonGatewayLogon;
    // we will not check for presence of a secondary token yet
    AuthUtils.logDebugFormatted("getCachedLogonStatusForStore for store(%s) has cached data hasPrimaryTokenByStoreId(%s) hasPrimaryTokenByServiceUrl(%s) hasGatewaySessionByStoreId(%s) hasGatewayByCommonGatewayLogon(%s) ", a_storeName, hasPrimaryTokenByStoreId, hasPrimaryTokenByServiceUrl, hasGatewaySessionByStoreId, hasGatewayByCommonGatewayLogon);
    
    // if connectivity is known then we can check correctly for logonstatus
    // or if connectivity not known then best guess logon status     
    if(a_connectivity == null)
    {
      try
      {
        // A failed lookup or a null route leaves connectivity null, which falls back to the
        // best-guess branch.
        Route routeToStore = a_components.getNetworkState().getRoute(storeConfig);
        if (routeToStore != null)
          a_connectivity = routeToStore.getConnectivity();
      }
      catch(AuthManException e)
      {
        //if we get some internal error here we will leave as unknown connectivity
      } 
    }
    // Example: no route is known and only a gateway session is cached, so the result is LoggedOn.
    if(a_connectivity == null)
    {
      // if they don't know which route then best guess is they are logged on
      res = ((hasPrimaryTokenByStoreId || hasPrimaryTokenByServiceUrl || hasGatewayLogon)? LogonStatus.LoggedOn: LogonStatus.LoggedOff);
    }
    else
    {
      // Direct routes ignore gateway sessions, so a cached gateway session alone gives LoggedOff
      // here.
      if(a_connectivity == Connectivity.DIRECT)
      {
        res = ((hasPrimaryTokenByStoreId || hasPrimaryTokenByServiceUrl)? LogonStatus.LoggedOn: LogonStatus.LoggedOff);
      }
      else if(a_connectivity == Connectivity.GATEWAY)
      {
        // Gateway routes ignore primary tokens, and any other connectivity value leaves the result
        // LoggedOff.
        res = ((hasGatewaySessionByStoreId || hasGatewayByCommonGatewayLogon)? LogonStatus.LoggedOn: LogonStatus.LoggedOff);
      }    
    }
    AuthUtils.logDebugFormatted("getCachedLogonStatusForStore for store %s returns %s",a_storeName, res);      
    return res;
  }
  
  /**
   * Unlike the cached check, a LoggedOn result from here means the server accepted the request,
   * while ServerUnreachable reports a network failure.
   */
  public static LogonStatus verifyLogonStatus(AuthManComponents a_components, AuthMan a_authman, String a_storeName)
  {
    AuthUtils.logTrace("verifyLogonStatusForStore starts for store %s");
    // first lookup cached statue before attempting verification
    LogonStatus res = getCachedLogonStatus(a_components, a_storeName);
    // Skips the network entirely when nothing is cached, so LoggedOff can come either from the
    // cache or from the server.
    if(res == LogonStatus.LoggedOff)
    {
      AuthUtils.logDebugFormatted("verifyLogonStatusForStore for store %s returns %s",a_storeName, res);
      return res;
    }
    try
    {
      StoreConfiguration storeConfig = a_components.getConfig().getStoreConfiguration(a_storeName);
      
      // The executor is told not to use its cache, not to show UI and to force a refresh.
      RequestParams rc = new RequestParams();
      rc.setServiceId(a_storeName);
      rc.setCacheEnabled(false);
      rc.setShowUi(false);
      rc.setForceRefresh(true);
      
      AMUrl ub = storeConfig.getWebUrl();
      if(ub == null)
      {
        AuthUtils.logDebug("verifyLogonStatusForStore is being used with a NULL token validation service URL. Check data supplied in the StoreConfiguration.");
        // With no web URL there is nothing to probe, so the cached LoggedOn is not trusted.
        return LogonStatus.LoggedOff;
      }
      HttpGet hg = new HttpGet(ub.getCanonicalUrlStr());
      // Adds the store's configured headers, then sets Accept on the request.
      HttpUtils.applyHeaders(a_components.getConfig().getHeaders(a_storeName),  hg);
      hg.setHeader("Accept","*/*");
     
      HttpResponse resp = a_authman.executeRequest(hg,  rc).execute();
      // Only the status code is used; the body is consumed and thrown away.
      HttpUtils.consumeEntity(resp);
      // Any status other than 200, including a redirect, gives LoggedOff.
      res = (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) ? LogonStatus.LoggedOn : LogonStatus.LoggedOff;          
    }
    catch(NetworkException e)
    {
      AuthUtils.logDebugFormatted("verifyLogonStatusForStore caught NetworkException - ServerUnreachable: %s", e.getMessage());
      // Only a network failure maps to ServerUnreachable, so callers can tell an unreachable
      // server apart from a rejected session.
      res = LogonStatus.ServerUnreachable; 
    }
    catch(AccessDeniedException e)
    {
      AuthUtils.logTrace("verifyLogonStatusForStore caught AccessDeniedException - LoggedOff");
      res = LogonStatus.LoggedOff;
    }
    catch(InteractionNotAllowedException e)
    {
      AuthUtils.logTrace("verifyLogonStatusForStore caught InteractionNotAllowedException - LoggedOff");
      res = LogonStatus.LoggedOff;
    }
    catch(PrimaryAuthException e)
    {
      AuthUtils.logTrace("verifyLogonStatusForStore caught PrimaryAuthException - LoggedOff");
      res = LogonStatus.LoggedOff;
    }
    catch(AuthManException e)
    {
      AuthUtils.logDebugFormatted("verifyLogonStatusForStore caught AuthManException - LoggedOff - Exception %s",e);
      res = LogonStatus.LoggedOff;
    }
    catch(Throwable e)
    {
      // Any other error inside the request block, unchecked ones included, also gives LoggedOff
      // instead of escaping as an exception.
      AuthUtils.logDebugFormatted("verifyLogonStatusForStore caught throwable '%s' - LoggedOff - '%s' ",e.getClass().getCanonicalName(),e.getMessage());
      res = LogonStatus.LoggedOff;
    }
    AuthUtils.logDebugFormatted("verifyLogonStatusForStore for store %s returns %s",a_storeName, res);
    return res;
  }
  
}
