/*
 * Decides whether an on-prem StoreFront store has moved to another site and, if it has, opens the
 * store list so the user can update it. startFailover checks the store type, roaming and a feature
 * flag, then hands this singleton to UseCaseHandler with a FailOverResultCallback; executeUseCase
 * unwraps the request and calls checkFailover. checkFailover probes the store's origin first and
 * runs address detection and the gateway detector only when that probe fails, and
 * GatewayDetectionCallback then compares the gateway found with the stored address. Outcomes go
 * out through notifyResult or notifyDetectionFailed on the inherited useCaseCallback, and because
 * this is an object every run shares one request and one callback.
 */
package com.pelvaro.client.Receiver.usecases

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.analytics.AnalyticsTracker
import app.auth2.HttpClientProvider
import app.detect.DetectionUseCase
import app.factory.ComponentFactory
import app.factory.RequestFactory
import app.params2.FullResponse
import app.params2.StoreWrapperRequest
import app.params2.UserInputResult
import resources.ResourceIds
import flags.FeatureFlags
import responsehandlers.CallbackAdapter
import responsehandlers.ResponseCallback
import launcher.ActivityLauncher
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.HttpRequestBuilder
import com.pelvaro.client.Receiver.util.SettingsStore
import com.pelvaro.client.Receiver.util.UrlUtil
import java.net.URL
import java.util.ArrayDeque

/**
 * Checks whether the address of an on-prem StoreFront store has changed through multi-site failover.
 */
object MultiSiteFailOverHandler: UseCase<UseCase.UseCaseRequest, UseCase.UseCaseResult>() {

    fun checkFailover(preferredStore: Store, userInput: String) {

        val tag = "MultiSiteFailOverHandler"

        // get current url we are using ow on-prem.
        val storeFrontUrl = preferredStore.address
        // The reachability probe targets the value from getOriginUrl, not the full store address.
        val storeFrontDomain = UrlUtil.getOriginUrl(storeFrontUrl)

        // A null origin ends the check here with only a log entry, so neither notify method is
        // called for this run.
        if(storeFrontDomain == null) {
            AppLogger.logError(tag, "storeFrontDomain is null.")
            return
        }

        // The client is created from this store's id and is used only for the reachability probe
        // below.
        val httpClient = HttpClientProvider.createHttpClient(preferredStore.storeId)

        // check storefront url reachability, if reachable, no multisite fail-over, for now.
        val reachable = HttpRequestBuilder.checkReachable(httpClient, storeFrontDomain)
        // A reachable origin is taken as proof that no failover happened, so detection is skipped
        // and the result is NO_CHANGE.
        if (reachable) {
            AppLogger.logInfo(tag, "able to reach Storefront url: $storeFrontDomain")
            notifyResult(ResponseType.MULTISITE_SF_ADDRESS_NO_CHANGE, userInput)
            return
        } else {
            AppLogger.logInfo(tag, "Triggered Multisite failover because Unable to reach Storefront url: $storeFrontDomain")
        }

        // check if gateway with current http url changed.
        val launchStoreOnPremRequest = ComponentFactory.createRequest(
            userInput, null, null, false, preferredStore.isAllowed

        )

        // Detection works on the raw user input, not on the stored address, and any error type it
        // returns stops the flow with DETECTION_FAILED before the gateway detector starts.
        val gatewayAddressResult = DetectionUseCase.detectAddress(userInput)
        // Both fields are cast to nullable types, so a missing URL reaches the queued request as
        // null.
        var gatewayUrl = gatewayAddressResult.url as URL?
        var gatewayErrorType = gatewayAddressResult.error as ErrorType?
        if (gatewayErrorType != null) {
            notifyDetectionFailed(gatewayErrorType, userInput)
            return
        }

        // execute gateway detection.
        val detection = ComponentFactory.getGatewayDetectorUsecase()

        // checkFailover returns once the detector is handed off, and the final outcome is produced
        // in GatewayDetectionCallback, which gets the store and user input through its constructor
        // because here they exist only as locals.
        UseCaseHandler.getInstance().execute(
            detection,  //usecase
            RequestFactory.newQueuedRequest(
                launchStoreOnPremRequest,
                gatewayUrl,
                ArrayDeque<Any>()
            ), //request
            CallbackAdapter(GatewayDetectionCallback(preferredStore, userInput))
        )

    }

    /**
     * Turns the gateway detector's response into one of the multisite outcomes and reports it
     * through the handler's notify methods.
     */
    class GatewayDetectionCallback(private val preferredStore: Store, private val userInput: String) :
        ResponseCallback<FullResponse, FullResponse>() {
        override fun reportError(error: FullResponse) {
            // Only errors that carry an error type are forwarded, and they use the user input
            // stored on the error rather than the constructor's.
            if (error.errorType != null) {
                MultiSiteFailOverHandler.notifyDetectionFailed(error.errorType, error.userInput)
            }
        }

        override fun handleResponse(response: FullResponse) {
            when (response.responseType) {
                ResponseType.GATEWAY_FOUND -> {
                    val oldStoreAddress = preferredStore.getAddress()
                    val gatewayAddress = response.gateway
                    // The check is a substring test: when the stored address is the gateway URL
                    // followed by a store path, contains is true and the result is NO_CHANGE. Only
                    // a gateway URL missing from the stored address counts as CHANGED, and a null
                    // gateway also gives NO_CHANGE.
                    if (gatewayAddress != null && !oldStoreAddress.contains(gatewayAddress.url.toString())) {
                        AppLogger.logInfo(
                            "MultiSiteFailOverHandler", "Store Discovery URL has changed -> " +
                                    "Old URL = $oldStoreAddress New URL = ${gatewayAddress.url}")
                        notifyResult(ResponseType.MULTISITE_SF_ADDRESS_CHANGED, userInput)
                    } else {
                        notifyResult(ResponseType.MULTISITE_SF_ADDRESS_NO_CHANGE, userInput)
                    }
                }
                else -> {
                    // Any response type other than GATEWAY_FOUND is treated as no change.
                    notifyResult(ResponseType.MULTISITE_SF_ADDRESS_NO_CHANGE, userInput)
                }
            }
        }
    }

    /**
     * Reports through onError with the error type attached, which reaches
     * FailOverResultCallback.reportError.
     */
    fun notifyDetectionFailed(errorType: ErrorType, userInput: String) {
        val result = UserInputResult(ResponseType.MULTISITE_SF_ADDRESS_DETECTION_FAILED, errorType, userInput)
        useCaseCallback.onError(result)
    }

    /**
     * Reports through onSuccess with no error type; the response type alone tells the receiver
     * which outcome occurred.
     */
    fun notifyResult(responseType: ResponseType, userInput: String) {
        val result = UserInputResult(responseType, null, userInput)
        useCaseCallback.onSuccess(result)
    }

    /**
     * Only non-roaming StoreFront stores with MULTISITE_FAILOVER enabled for their store id start
     * a run; every other store is only logged.
     */
    fun startFailover(storeWrapper: IStoreRepository.UserStoreInput) {
        val store = storeWrapper.preferredStore
        if((store.storeType == Store.StoreType.CITRIX_STOREFRONT) && !store.isRoaming &&
            FeatureFlags.getInstance().isFeatureEnabled(ResourceIds.MULTISITE_FAILOVER, store.storeId)) {
                UseCaseHandler.getInstance().execute(this,
                    ComponentFactory.createMultiSiteFailOverRequest(storeWrapper), CallbackAdapter(FailOverResultCallback(storeWrapper))
                )
        } else {
            AppLogger.logInfo("MultiSiteFailOverHandler", "MultiSiteFailOverHandler not executed " +
                    "as store is not OnPrem or LD flag is turned off")
        }
    }

    override fun executeUseCase() {
        // Expects the request from createMultiSiteFailOverRequest to be a StoreWrapperRequest, and
        // any other type makes this cast throw ClassCastException.
        val storeWrapper = (request as StoreWrapperRequest).storeWrapper
        val store = storeWrapper.preferredStore
        val userInput = storeWrapper.userInput
        checkFailover(store, userInput)
    }

    class FailOverResultCallback(
        private val storeWrapper: IStoreRepository.UserStoreInput
    ) : ResponseCallback<UserInputResult, UserInputResult>() {
        /**
         * A user-cancelled error still opens the store list, but without store data, so the screen
         * gets no address-changed flag; every error is logged.
         */
        override fun reportError(error: UserInputResult) {
            if(error.errorType == ErrorType.ERROR_AUTHMAN_CANCELLED_BY_USER) {
                launchStoreAddressUpdate(null)
            }
            AppLogger.logError("MultiSiteFailOverHandler", "MultiSiteFailOverHandler failed with error: ${error.errorType}")
        }

        override fun handleResponse(response: UserInputResult) {
            // Only CHANGED opens the store list and sends the analytics event, NO_CHANGE is just
            // logged, and other result types are ignored.
            if(response.result == ResponseType.MULTISITE_SF_ADDRESS_CHANGED) {
                launchStoreAddressUpdate(storeWrapper)
                val properties = HashMap<String, String>()
                properties["Is_Store_Address_Changed"] =
                    "true"
                AnalyticsTracker.getInstance().trackEvent("Multisite_FailOver", properties)
            } else if(response.result == ResponseType.MULTISITE_SF_ADDRESS_NO_CHANGE) {
                AppLogger.logInfo("MultiSiteFailOverHandler", "MultiSiteFailOverHandler success: No change in discovery URI")
            }
        }
    }

    fun launchStoreAddressUpdate(storeWrapper: IStoreRepository.UserStoreInput?) {
        // Falls back to the application context when no activity is current.
        var activity: Context? = CitrixApplication.getInstance().currentActivity
        if(activity == null) {
            activity = CitrixApplication.getInstance().context
        }

        val targetActivity = ComponentFactory.getStoreListActivityClass()
        val newIntent = Intent(activity, targetActivity)
        // With a wrapper, the intent carries it as a SettingsStore binder plus StoreAddressChanged
        // set to true, and with null the store list opens with no extras.
        if (storeWrapper != null) {
            val bundle = Bundle()
            bundle.putBinder("StoreWrapperBeanKey", SettingsStore(storeWrapper))
            bundle.putBoolean("StoreAddressChanged", true)
            newIntent.putExtras(bundle)
        }
        ActivityLauncher.launch(activity, targetActivity, newIntent)
    }

    override fun toString(): String {
        return "MultiSiteFailOverHandler"
    }

}
