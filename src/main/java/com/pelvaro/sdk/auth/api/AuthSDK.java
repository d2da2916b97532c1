package com.pelvaro.sdk.auth.api;

import io.reactivex.Observable;

import android.content.Context;

import com.pelvaro.authmanagerlite.AMLModule;
import com.pelvaro.authmanagerlite.IAMLClientDependency;
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration;
import com.pelvaro.authmanagerlite.data.model.StoreInfo;
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider;
import com.pelvaro.authmanagerlite.userinfo.contracts.ActiveStoreCallback;
import com.pelvaro.sdk.auth.exception.AuthenticationException;
import com.pelvaro.sdk.auth.model.AuthCallback;
import com.pelvaro.sdk.auth.model.AuthRequest;
import com.pelvaro.sdk.auth.model.AuthResult;
import com.pelvaro.sdk.core.api.CoreSdk;
import com.pelvaro.sdk.featureflag.AuthSDKImpl;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

/**
 * Static facade for authentication. The static entry points forward to the single implementation
 * that initialize() creates.
 */
abstract public class AuthSDK
{
   private static final Logger logger = Logger.getLogger(AuthSDK.class.getSimpleName());

   public static final String LOGGED_OUT_EVENT = "AppLoggedOut";

   public interface EventCallback
   {
      public void onEvent(String event);
   }

   /**
    * Set by initialize() or setInstance(). The static forwarding methods read it without locking,
    * so calling them before it is set throws NullPointerException.
    */
   private static           AuthSDK   instance   = null;
   private static           boolean   initialized = false;
   private static IAMLClientDependency iamlClientDependency = null;

   private static final Object                    syncObject  = new Object();
   private static final List<EventCallback> callbackList  = new CopyOnWriteArrayList<EventCallback>();
   /**
    * A single thread delivers callbacks, so events reach listeners one at a time and in the order
    * they were submitted.
    */
   private static ExecutorService executor     = Executors.newFixedThreadPool(1);

   /**
    * This proxy is handed to AMLModule once, at initialize(). Routing through it lets the client
    * dependency be set or replaced later. When no dependency is set, each method returns a
    * default: null, false, the caller's default, or an empty customer id.
    */
   private static IAMLClientDependency proxyClientDependency = new IAMLClientDependency()
   {
      @Override
      public OIDCConfiguration getOIDCConfiguration(String storeURL)
      {
         if (iamlClientDependency != null)
         {
            return iamlClientDependency.getOIDCConfiguration(storeURL);
         }
         return null;
      }

      @Override
      public Object getConfiguration(String key, Object defaultValue)
      {
         if (iamlClientDependency != null)
         {
            return iamlClientDependency.getConfiguration(key, defaultValue);
         }
         return defaultValue;
      }

      @Override
      public boolean isDevicePostureServiceEnabled()
      {
         if (iamlClientDependency != null)
         {
            return iamlClientDependency.isDevicePostureServiceEnabled();
         }
         return false;
      }

      @Override
      public String getUserAgent()
      {
         if (iamlClientDependency != null)
         {
            return iamlClientDependency.getUserAgent();
         }
         return null;
      }

      @Override
      public Boolean leverageWebViewForAuthLogin()
      {
         if (iamlClientDependency != null)
         {
            return iamlClientDependency.leverageWebViewForAuthLogin();
         }
         return null;
      }

      // Listeners registered here are notified even when no client dependency is set.
      @Override
      public void onEvent(String event)
      {
         if (iamlClientDependency != null)
         {
            iamlClientDependency.onEvent(event);
         }

         invokeCallbacks(event);
      }

      // The event string is the prefix followed directly by the reason, with no separator. With
      // reason "Timeout" it is "AppLoggedOutTimeout".
      @Override
      public void onLoggedOut(String reason)
      {
         if (iamlClientDependency != null)
         {
            iamlClientDependency.onLoggedOut(reason);
         }

         invokeCallbacks(LOGGED_OUT_EVENT + reason);
      }

      @Override
      public IHttpAMLCookieJarProvider getOkHttpCookieJarProvider()
      {
         if (iamlClientDependency != null)
         {
            return iamlClientDependency.getOkHttpCookieJarProvider();
         }
         return null;
      }

      @Override
      public OkHttpClient.Builder getOkHttpClientBuilder()
      {
         if (iamlClientDependency != null)
         {
            return iamlClientDependency.getOkHttpClientBuilder();
         }
         return null;
      }

      @Override
      public String getActiveStoreUrl()
      {
         if (iamlClientDependency != null)
         {
            return iamlClientDependency.getActiveStoreUrl();
         }
         return null;
      }

      @Override
      public String getCustomerId()
      {
         if (iamlClientDependency != null)
         {
            return iamlClientDependency.getCustomerId();
         }

         return "";
      }
   };

   /**
    * Only this getter and setInstance synchronize; the static forwarders read the field directly.
    */
   public static synchronized AuthSDK getInstance()
   {
      return instance;
   }

   public static synchronized void setInstance(AuthSDK instance)
   {
      AuthSDK.instance = instance;
   }

   public static IAMLClientDependency getIamlClientDependency()
   {
      return AuthSDK.iamlClientDependency;
   }

   /**
    * Returns the proxy, which is never null, unlike getIamlClientDependency().
    */
   public static IAMLClientDependency getIamlClientDependencyProxy()
   {
      return proxyClientDependency;
   }

   public static boolean isAMLSupportedForStoreUrl(String storeURL)
   {
      return  instance.isAMLSupportedForStoreUrlImpl(storeURL);
   }

   public static AuthResult getTokenSync(AuthRequest request) throws AuthenticationException
   {
      return instance.getTokenSyncImpl(request);
   }

   public static AuthResult getTokenSyncWithSanitizedAuthChallenge(AuthRequest request) throws AuthenticationException
   {
      return instance.getTokenSyncWithSanitizedAuthChallengeImpl(request);
   }

   public static void getTokenAsync(AuthRequest request, AuthCallback callback) throws AuthenticationException
   {
      instance.getTokenAsyncImpl(request, callback);
   }

   public static void getTokenOfflineAsync(AuthRequest request, AuthCallback callback) throws AuthenticationException
   {
      instance.getTokenOfflineAsyncImpl(request, callback);
   }

   /* Description: Takes one string and returns true if auth is supported by this SDK
    * Argument: String authStoreURL: The type of auth required
    * Returns: True if the auth is supported, false if the auth is not supported.
    * */
   public static boolean isAuthTypeSupported(String authStoreURL)
   {
      return  instance.isAuthTypeSupportedImpl(authStoreURL);
   }

   /* Description: Logs out the user for the store URL
    * Argument: String storeURL: The store from which the user should be logged out
    * Returns: Void
    * */
   public static void logout(String storeURL)
   {
      instance.logoutImpl(storeURL);
   }

   public static void offlineLogout(String storeURL)
   {
      instance.offlineLogoutImpl(storeURL);
   }
   
   public static void cleanDatabase()
   {
      instance.cleanDatabaseImpl();
   }

   /* Description: Set the storeUrl which should be marked active.
    * Argument: String activeStoreUrl: The storeUrl which should be
    * marked as active.
    * Returns: Void
    * */
   public static void setActiveStoreUrl(String activeStoreUrl)
   {
      instance.setActiveStoreUrlImpl(activeStoreUrl);
   }

   /* Description: Get the activeStoreInfo from internal storage
    * Argument: None.
    * Returns: the active store info.
    * */
   public static Observable getActiveStoreInfo()
   {
      return instance.getActiveStoreInfoImpl();
   }

   /* Description: Get the activeStoreInfo from CWA legacy storage
    * Argument: None.
    * Returns: StoreInfo.
    * */
   public static StoreInfo getActiveStoreInfoFromCWALegacy()
   {
      return instance.getActiveStoreInfoFromCWALegacyImpl();
   }

   /* Description: Get the activeStoreUrl from internal storage
    * Argument: ActiveStoreCallback callback.
    * Returns: nothing.
    * */
   public static void getActiveStoreUrlAsync(ActiveStoreCallback callback)
   {
      instance.getActiveStoreUrlAsyncImpl(callback);
   }

   /* Description: Get the activeStoreUrl from internal storage
    * Argument: None.
    * Returns: the activeStoreUrl.
    * */
   public static String getActiveStoreUrlSync()
   {
      return instance.getActiveStoreUrlSyncImpl();
   }

   /**
    * Description: Gets the custom auth plugin type/URL for the specified store.
    * @param storeURL the URL of the store that you want to query.
    * @return the auth plugin type/URL for the specified store.
    */
   public static String getAuthTypeForStoreUrl(String storeURL)
   {
      return instance.getAuthTypeForStoreUrlImpl(storeURL);
   }

   /**
    * Description: Gets the custom auth plugin type/URL for the specified store.
    * @param storeURL the URL of the store that you want to query.
    * @param callback the app-provided class which will be invoked with the results.
    */
   public static void getAuthTypeForStoreUrlAsync(String storeURL, CtxStoreAuthTypeCallback callback)
   {
     instance.getAuthTypeForStoreUrlAsyncImpl(storeURL, callback);
   }

   /**
    * Description: Gets AML Store Type for Auth URL.
    * @param storeURL the URL of the store that you want to query.
    * @return store type.
    */
   public static String getAMLStoreType(String storeURL)
   {
      return instance.getAMLStoreTypeImpl(storeURL);
   }
   
   /* Description: This function should be called if the auth domain changes in
    * the current storeURL.
    * Argument: domain: the new auth domain.
    * Returns: No value.
    * */
   public static void onAuthDomainChanged(String domain)
   {
      instance.onAuthDomainChangedImpl(domain);
   }

   public static void sendEvent(String event)
   {
      invokeCallbacks(event);
   }

   /**
    * Runs at most once per process; later calls do nothing. AMLModule gets the proxy before
    * CoreSdk starts and before the instance exists, so anything AMLModule calls during init must
    * not depend on the instance.
    */
   static public synchronized void initialize(Context context)
   {
      if (!initialized)
      {
         AMLModule.init(context, proxyClientDependency);
         CoreSdk.initialize(context);
         logVersionInfo();
         // Overwrites any instance set earlier through setInstance().
         instance = new AuthSDKImpl();
         initialized = true;
      }
   }

   public abstract void setActiveStoreUrlImpl(String activeStoreUrl);

   public abstract Observable getActiveStoreInfoImpl();

   public abstract StoreInfo getActiveStoreInfoFromCWALegacyImpl();

   public abstract String getActiveStoreUrlSyncImpl();

   public abstract void getActiveStoreUrlAsyncImpl(ActiveStoreCallback callback);

   public abstract boolean isAuthTypeSupportedImpl(String authType);

   public abstract boolean isAMLSupportedForStoreUrlImpl(String storeURL);

   public abstract void onAuthDomainChangedImpl(String domain);

   public abstract void cleanDatabaseImpl();

   public abstract void logoutImpl(String storeURL);

   public abstract void offlineLogoutImpl(String storeURL);

   public abstract AuthResult getTokenSyncImpl(AuthRequest authRequest) throws AuthenticationException;

   public abstract AuthResult getTokenSyncWithSanitizedAuthChallengeImpl(AuthRequest authRequest) throws AuthenticationException;

   public abstract void getTokenAsyncImpl(AuthRequest authRequest, AuthCallback callback) throws AuthenticationException;

   public abstract void getTokenOfflineAsyncImpl(AuthRequest request, AuthCallback callback) throws AuthenticationException;

   public abstract String getSSOTokensImpl(String providerNonce);

   public abstract boolean setSSOTokensImpl(String ssoTokens);

   public abstract String getAuthTypeForStoreUrlImpl(String storeURL);

   public abstract void getAuthTypeForStoreUrlAsyncImpl(String storeURL, CtxStoreAuthTypeCallback callback);

   public abstract String getAMLStoreTypeImpl(String storeURL);

   static synchronized public void setIAMLClientDependency(IAMLClientDependency dependency)
   {
      iamlClientDependency = dependency;
   }

   static public String getVersionInfo()
   {
      return "Release_25.7.0-2 (release)";
   }

   static public void logVersionInfo()
   {
      logger.info("AuthSDK: " + getVersionInfo());
   }

   /**
    * Null is rejected and returns false. The list accepts duplicates, so registering the same
    * callback twice makes it fire twice per event.
    */
   public static boolean registerEventCallback(EventCallback callback)
   {
      boolean success = false;

      if (callback != null)
      {
         synchronized (syncObject)
         {
            success = callbackList.add(callback);
         }
      }

      return success;
   }

   /**
    * Removes only one occurrence of the callback. Removal waits while a dispatch holds syncObject.
    */
   public static boolean unregisterEventCallback(EventCallback callback)
   {
      boolean success = false;

      if (callback != null)
      {
         synchronized (syncObject)
         {
            success = callbackList.remove(callback);
         }
      }

      return success;
   }

   /**
    * Dispatch is asynchronous, so the caller returns before listeners run. An exception in one
    * listener is logged and does not stop the others.
    */
   private static void invokeCallbacks(final String event)
   {
      Runnable runnable = () -> {
         // Holding the lock during dispatch makes register and unregister wait until the current
         // event has been fully delivered. A callback that registers from another thread and waits
         // for it would deadlock.
         synchronized (syncObject)
         {
            logger.detail("Executing " + callbackList.size() + " callback methods");
            for (EventCallback callback : callbackList)
            {
               try
               {
                  callback.onEvent(event);
               }
               catch (Exception ex)
               {
                  logger.error("EventCallback threw an Exception", ex);
               }
            }
         }
      };

      executor.submit(runnable);
   }

   public static boolean setSSOTokens(String projectNonce)
   {
      return instance.setSSOTokensImpl(projectNonce);
   }

   public static String getSSOTokens(String callbackAuthCode)
   {
      return instance.getSSOTokensImpl(callbackAuthCode);
   }
}
