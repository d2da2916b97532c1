/*
 * Supplies the AML client with feature flags, the IO scheduler, store repository access and OIDC
 * settings, and fetches user details for the roaming account. OIDC configuration is chosen per
 * store. When the database flag is on and the store is a StoreFrontStore, that store's stored JSON
 * is parsed; otherwise the store found through AccountRecordsHelper is used. Both paths feed
 * getOIDCConfigurationFromJSON. getUserDetailsForCloudAccount clears the roaming store's domain,
 * then fetches user details asynchronously and writes them back through the repository.
 */
package com.pelvaro.client.Receiver.repository.android.aml

import resources.ResourceIds
import app.zalbelia.util.ZalbeLiaUtil
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration
import com.pelvaro.client.Receiver.fcm.common.AccountRecordsHelper
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.repository.stores.api.storefront.UserDetailsService
import com.pelvaro.client.Receiver.util.AppLogger
import com.google.gson.JsonSyntaxException
import com.google.gson.Gson
import flags.FeatureFlags
import app.analytics.AnalyticsTracker
import java.util.HashMap

/**
 * Helper/Utility class for external dependencies needed for AML client
 */
class AMLClientDependencyHelper {

  private val TAG = "AMLClientDependencyHelper"
  /**
   * Name of the entry in the OIDC clients list whose id becomes the client id.
   */
  private val ANDROID_CLIENT_NAME = "android-apps-athena-client"

  fun getFeatureFlagManager(): FeatureFlags = FeatureFlags.getInstance()


  fun getIoThread(): io.reactivex.Scheduler {
    return io.reactivex.schedulers.Schedulers.io()
  }

  fun getOIDCConfigurationFromAccounts(storeWrapper: IStoreRepository.UserStoreInput): OIDCConfiguration? {
    try {
    val store = storeWrapper.getPreferredStore()
    val isNonInteractiveCompressedGroupsEnabled = getFeatureFlagManager().isFeatureEnabled(ResourceIds.NON_INTERACTIVE_COMPRESSED_GROUPS, store.getStoreId())
    // The database path needs both the flag and a StoreFrontStore, which makes the cast below
    // safe.
    val isPromptLoginEnabled = getFeatureFlagManager().isFeatureEnabled(ResourceIds.OIDC_CONFIG_FROM_DB, store.getStoreId()).and(store is StoreFrontStore)

    if (isPromptLoginEnabled) {
      AppLogger.verbose(TAG, "Fetching Oidc configuration from dB")
      val storeFrontStore = store as StoreFrontStore
      // The positional arguments pass the stored configuration, then the store flag as
      // promptLoginEnabled and getHomeUrl2() as acrValues.
      return getOIDCConfigurationFromJSON(storeFrontStore.getDefaultAddress(), isNonInteractiveCompressedGroupsEnabled, storeFrontStore.getStoreFlag(), storeFrontStore.getHomeUrl2())
    }
    // Falls back to the account records when the database path is disabled or the store is not a
    // StoreFrontStore.
    val amStore = AccountRecordsHelper.fetchStoreFront(storeWrapper)
    // A non-null account-records store returns its parsed configuration; a null one logs a warning
    // and yields null.
    amStore?.also {
      return getOIDCConfigurationFromJSON(amStore.getDefaultAddress(), isNonInteractiveCompressedGroupsEnabled, amStore.getStoreFlag(), amStore.getHomeUrl2())
    }?:also{
      AppLogger.warn(TAG, "store is null from Accounts Record")
      return null
    }
    } catch (e:Exception){
      // Any exception from the lookups, flag checks or casts ends here and yields null instead of
      // propagating.
      AppLogger.warn(TAG, "${e.message}")
      return null;
    }
  }

  fun getOIDCConfigurationFromJSON(oidcConfiguration: String?, isCompressedGroupsSupported: Boolean = false, promptLoginEnabled: Boolean = false,acrValues :String? = null): OIDCConfiguration? {
    //parse oidc config to get client id and endpoint if possible
    val gson = Gson()
    var oidcConfigurationJSON : OIDCConfigurationJSON? = null
    try {
      // Gson returns null for a null input string, which leads to a null client id and so a null
      // result.
      oidcConfigurationJSON = gson.fromJson(oidcConfiguration,OIDCConfigurationJSON::class.java)
      AppLogger.verbose(TAG, "!@ Parsed oidcConfiguration from JSON")
    } catch (e: JsonSyntaxException) {
      AppLogger.warn(TAG, "!@ JsonSyntaxException in parsing oidcConfiguration from JSON")
      return null
    }


    var clientId: String? = null
    var endPoint: String? = null
    //check if client exists
    val clientsList : ArrayList<OIDCClientIdJSON>? = oidcConfigurationJSON?.oidcClients?.oidcClientsList
    // For example, a list with entries named "web" and "android-apps-athena-client" (id "x1")
    // gives clientId "x1". If no entry matches or the discovery endpoint is missing, the method
    // returns null.
    clientId = clientsList?.firstOrNull { clientData ->
      ANDROID_CLIENT_NAME == clientData.name
    }?.id
    endPoint = oidcConfigurationJSON?.discoveryEndpoint
    if(clientId == null || endPoint == null) {
      return null
    }


    // The redirect URI from AMLClientDependencyImpl fills the second constructor argument.
    val deviceType = AMLClientDependencyImpl.getOAuthRedirectUri()
    return OIDCConfiguration(clientId, deviceType, endPoint, promptLogin = promptLoginEnabled, compressedGroupsSupported = isCompressedGroupsSupported, acrValues = acrValues)
  }

  fun getStoreRepository(): IStoreRepository {
    return StoreRepositoryImpl.getInstance()
  }

  fun getUserDetailService(): UserDetailsService {
    return UserDetailsService()
  }

  fun getUserDetailsForCloudAccount(){
    val storeRepository = getStoreRepository()
    val accounts = storeRepository.getStoreWrappers()
    // Only the first account whose preferred store is roaming is used.
    val amStoreEntity: IStoreRepository.UserStoreInput? = accounts?.firstOrNull{
      it.getPreferredStore().isRoaming()
    }
    val amStore: Store? = amStoreEntity?.getPreferredStore()
    if (amStoreEntity != null && amStore is StoreFrontStore) {
      val userDetails = getUserDetailService()
      //Setting default preference to false
      amStore.setDomainName(null)
      ZalbeLiaUtil.setDomain(amStore.getStoreId(), false)

      val userDetailsObservable = userDetails.userDetailsObservable(amStoreEntity.getPreferredStore() as StoreFrontStore)
      val userDetailsObserver = object : io.reactivex.observers.DisposableObserver<UserDetailsService.UserDetails>() {
        override fun onNext(userDetailsResponse: UserDetailsService.UserDetails) {
          AppLogger.debug(TAG, "Successfully got UserDetails")
          val storeFrontStore = amStoreEntity.getPreferredStore() as StoreFrontStore
          // Session id and domain change only when a user name came back. The user id is always
          // stored, and then the store is updated, its user details are recorded and the store is
          // persisted, in that order.
          if (userDetailsResponse.userName != null) {
            storeFrontStore.setSessionId(userDetailsResponse.userName)
            storeFrontStore.setDomainName(userDetailsResponse.domain)
          }
          storeFrontStore.setStoreUserName(userDetailsResponse.userId)
          storeRepository.updateStore(amStoreEntity.getUserInput(), storeFrontStore)
          storeRepository.updateUserDetails(amStoreEntity.getPreferredStore().getStoreId(), userDetailsResponse.domain, userDetailsResponse.userName)
          storeRepository.persistStore(storeFrontStore)
        }

        override fun onError(e: Throwable) {
          AppLogger.error(TAG, "Got error while getting UserDetails",e)
        }

        override fun onComplete() {
          AppLogger.debug(TAG, "UserDetails fetch completed")
        }
      }
      // Subscription and delivery both run on the IO scheduler, so onNext writes to the repository
      // off the caller's thread. The returned disposable is not kept.
      userDetailsObservable.subscribeOn(getIoThread()).observeOn(getIoThread()).subscribeWith(userDetailsObserver)

      val amUrl: String = amStoreEntity.getPreferredStore().getUrl().toString()
      // A substring match on the whole URL decides the demo case. The check runs right after
      // subscribing, without waiting for the user details.
      if (amUrl.contains("demo.vendor.example")) {
        sendAnalyticseventIfDemoAccount()
      }
    } else {
      AppLogger.info(TAG, "Store wrapper is null, not getting UserDetails")
    }
  }

  /**
   * If AM url is the demo account host, then raise an analytics event
   */
  fun sendAnalyticseventIfDemoAccount() {
    val data: HashMap<String, String> = HashMap()
    data["Request_demo_accessed"] = "Yes"
    AnalyticsTracker.getInstance().trackEvent("Request_demo_event", data)
  }
}
