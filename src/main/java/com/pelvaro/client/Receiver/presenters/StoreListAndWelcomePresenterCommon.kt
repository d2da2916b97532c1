/*
 * Handles a store the user picked or entered by finding its primary entry and then running a fixed
 * sequence of steps. Those steps are: an optional server validation, saving the user's input,
 * reporting the store info to the login or account view, setting the payload store, a
 * shared-session update, usage analytics and auth data for the XM adapter. selectConnectedStore
 * drives the sequence and calls applyStoreSelection, which calls updateStoreSession, logStoreUsage
 * and updateXmAdapter in that order. No state is kept between calls apart from the shared log tag.
 */
package com.pelvaro.client.Receiver.presenters

import android.os.Bundle
import android.text.TextUtils
import app.analytics.AnalyticsTracker
import app.factory.ComponentFactory
import app.factory.ServiceFactory2
import app.payload.PayloadFormationHelper
import app.resources2.ResourceIds
import responsehandlers.CallbackAdapter
import com.pelvaro.client.Receiver.XMHelper.XMAdapter
import com.pelvaro.client.Receiver.contracts.ManagedConfigView
import com.pelvaro.client.Receiver.contracts.PreferencesContract
import com.pelvaro.client.Receiver.contracts.ResourceFilterView
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.repository.stores.Store.StoreType
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.usecases.UseCaseHandler
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.StoreUtil
import flags.FeatureFlags

open class StoreListAndWelcomePresenterCommon {

    companion object {
        /**
         * Exposed read-only through tag so ValidateApiCallback logs under the same tag as this
         * class.
         */
        private var TAG: String = "StoreListAndWelcomePresenterCommon"
        val tag: String
            get() = TAG
    }

    /**
     * Receivers for the outcome of selectConnectedStore: the nullable views get the store info,
     * and onStoreSelected is called only when an account is being added.
     */
    interface PresenterCallback {
        fun onStoreSelected(store: Store)
        val accountCallback: ManagedConfigView?
        val loginCallback: ResourceFilterView?
    }

    /**
     * Here store is the primary entry found by selectConnectedStore and previouslyEnteredValue is
     * the store it was found in. The session update and analytics use the outer store, while
     * updateXmAdapter gets the primary entry as its first argument and the outer store as its
     * second.
     */
    private fun applyStoreSelection(isSharedSessionEnabled: Boolean,
                                    repository: IStoreRepository,
                                    store: Store,
                                    previouslyEnteredValue: Store,
                                    isAddAccount: Boolean) {
        updateStoreSession(isSharedSessionEnabled, previouslyEnteredValue, repository)
        logStoreUsage(previouslyEnteredValue, isAddAccount)
        val ffManager = FeatureFlags.getInstance()
        updateXmAdapter(store, previouslyEnteredValue, ffManager)
    }

    /**
     * Fire-and-forget token validation: the result only reaches ValidateApiCallback, which logs
     * it, so nothing here waits for or reacts to the outcome.
     */
    fun validateStoreWithServer(store: Store, useCaseHandler: UseCaseHandler) {
        val storeDownloader = ServiceFactory2.createDownloader()
        val storeUseCase = ServiceFactory2.createStoreUseCase(storeDownloader, store.address, store)
        val storeUseCaseDownloader = ServiceFactory2.createTokenValidationRequest(storeUseCase)
        // Resets the downloader's cancel state right before execution.
        storeDownloader.clearCancel()
        useCaseHandler.execute(storeDownloader, storeUseCaseDownloader, CallbackAdapter(ValidateApiCallback()))
    }

    /**
     * Acts only on the first primary entry in the store's name-to-store mapping and returns true
     * after handling it; returns false if no entry is primary, with no side effects beyond
     * creating the repository.
     */
    fun selectConnectedStore(store: Store, useCaseHandler: UseCaseHandler, userInput: String, isAddAccount: Boolean, callback: PresenterCallback): Boolean {
        val storeRepository = ServiceFactory2.createStoreRepository()
        val storeMap = store.getNameToStoreMapping()
        val ffManager = FeatureFlags.getInstance()
        // The shared-session flag falls back to the default from app resources when it has no
        // value.
        val isSharedSessionEnabled = ffManager.isFeatureEnabled(ResourceIds.sharedSessionFlag, CitrixApplication.getInstance().getContext().getString(ResourceIds.sharedSessionDefault))
        for (storeValue in storeMap.values) {
            if (storeValue.isPrimary()) {
                AppLogger.warn(TAG, storeValue.toString())
                // Validation runs only for a non-roaming entry that has no session id yet but does
                // have a logout URL.
                if (TextUtils.isEmpty(storeValue.getSessionId()) && !storeValue.isRoaming && storeValue.getLogoutUrl() != null) {
                    validateStoreWithServer(storeValue, useCaseHandler)
                }
                // The input is saved before getStoreInfo is read, so the views receive info for
                // the entry after the save.
                storeRepository.saveUserInput(userInput, storeValue)
                if (isAddAccount) {
                    callback.loginCallback?.onFilterResult(storeRepository.getStoreInfo(storeValue), storeValue.getNickname())
                } else {
                    callback.accountCallback?.onConfigResult(storeRepository.getStoreInfo(storeValue), storeValue.getNickname())
                }
                PayloadFormationHelper.getInstance().setStore(storeValue)
                applyStoreSelection(isSharedSessionEnabled, storeRepository, storeValue, store, isAddAccount)
                if (isAddAccount) {
                    // The callback gets the outer store, not the primary entry, and only in the
                    // add-account path.
                    callback.onStoreSelected(store)
                }
                return true
            }
        }
        return false
    }

    /**
     * Does nothing when shared sessions are off. Otherwise a roaming StoreFront store is marked
     * active, and any other store clears the repository's active store.
     */
    fun updateStoreSession(isSharedSessionEnabled: Boolean, store: Store, repository: IStoreRepository) {
        if (isSharedSessionEnabled) {
            if (store.getStoreType() == StoreType.CITRIX_STOREFRONT && store.isRoaming) {
                store.setActive(true)
            } else {
                repository.clearActiveStore()
            }
        }
    }

    /**
     * Sends events only when the UsageStats setting equals 1. The properties map is reused across
     * events, so the Gateway_Connection event also carries whatever Store_Type the branch above
     * set. For example, adding a non-roaming PNA store through a gateway sends Store_Type=PNA and
     * Gateway_Used=Yes.
     */
    fun logStoreUsage(store: Store, isAddAccount: Boolean) {
        val properties = LinkedHashMap<String, String?>()
        val prefStore = ComponentFactory.createPreferencesStore()
        if (prefStore.getSetting(PreferencesContract.SettingType.UsageStats) == 1) {
            properties.clear()

            if (store.getStoreType() == StoreType.CITRIX_STOREFRONT) {
                val sessionId = store.getSessionId()
                // For roaming stores the same map is sent as CLOUD_STORE and then overwritten to
                // Workspace for the second event.
                if (store.isRoaming) {
                    properties["Store_Type"] = "CLOUD_STORE"
                    AnalyticsTracker.getInstance().trackEvent("Citrix_Stores", properties)
                    if (isAddAccount) {
                        properties["Store_Type"] = "Workspace"
                        AnalyticsTracker.getInstance().trackEvent("StoreFront_vs_WorkSpace", properties)
                    }
                } else if (sessionId.isNullOrEmpty() && store.getApplications() == null) {
                    properties["Store_Type"] = "ANONYMOUS"
                    AnalyticsTracker.getInstance().trackEvent("Citrix_Stores", properties)
                } else {
                    // Only a StoreFrontStore with the mobile web UI counts as WS_UI; every other
                    // store here is reported as Native_UI.
                    val value = if ((store is StoreFrontStore) && store.isMobileWebUi) {
                        "WS_UI"
                    } else {
                        "Native_UI"
                    }
                    val logProperties = mapOf(
                            "Store_Type" to "STOREFRONT",
                            "Param1" to value
                    )
                    AnalyticsTracker.getInstance().trackEvent("Citrix_Stores", logProperties)
                    if (isAddAccount) {
                        // Cleared so the Storefront event does not carry values from earlier
                        // events; the STOREFRONT event used its own map and left this one empty.
                        properties.clear()
                        properties["Store_Type"] = "Storefront"
                        AnalyticsTracker.getInstance().trackEvent("StoreFront_vs_WorkSpace", properties)
                    }
                }
            } else if (store.getStoreType() == StoreType.CITRIX_PNA) {
                properties["Store_Type"] = "PNA"
                AnalyticsTracker.getInstance().trackEvent("Citrix_Stores", properties)
            } else if (store.getStoreType() == StoreType.CITRIX_SERVER) {
                properties["Store_Type"] = "CITRIX_SERVER"
                AnalyticsTracker.getInstance().trackEvent("Citrix_Stores", properties)
            } else if (store.getStoreType() == StoreType.CITRIX_WI_STORE) {
                properties["Store_Type"] = "WI_STORE"
                AnalyticsTracker.getInstance().trackEvent("Citrix_Stores", properties)
            }

            if (isAddAccount && !store.isRoaming) {
                properties["Gateway_Used"] = if (store.isViaGateway) "Yes" else "No"
                AnalyticsTracker.getInstance().trackEvent("Gateway_Connection", properties)
            }
        }
    }

    /**
     * ShareFile tokens are fetched for currentStore before the null check, so this happens even
     * when previouslyEnteredValue is null. Auth data is stored only for a StoreFrontStore.
     */
    fun updateXmAdapter(previouslyEnteredValue: Store?, currentStore: Store, ffManager: FeatureFlags) {
        ShareFileSsoUtils().fetchShareFileTokens(TAG, currentStore)
        if (previouslyEnteredValue == null) return
        if (previouslyEnteredValue is StoreFrontStore) {
            val tempStore = previouslyEnteredValue as StoreFrontStore
            var hostname = tempStore.description
            // Falls back to the Android host only when there is no description and a resource
            // document exists; otherwise hostname stays null and nothing is stored.
            if (hostname == null && tempStore.hasResourceDocument()) {
                hostname = tempStore.getAndroidHost()
            }
            val userName = tempStore.getName()
            val srid = tempStore.getSRID()
            val isADUser = ffManager.isFeatureEnabled(ResourceIds.adUserFlag, tempStore.getNickname())

            // Skipped when the AD-user flag is on for this store's nickname; a missing user name
            // is sent as an empty string.
            if (hostname != null && !isADUser) {
                XMAdapter.getInstance().storeAuthData(hostname, userName ?: "", srid)
            }
        }
    }

    open fun logStoreUrl(url: String?) {
        val params = Bundle()
        // A null URL is stored in the bundle as null rather than normalized.
        params.putString("Store_Url", url?.let { StoreUtil.normalizeHost(it) })
        AnalyticsTracker.getInstance().trackBundle(params)
    }
}
