/*
 * Handles app-store resources on the device: launching or installing mobile apps through the
 * presenter's interactor adapter, starting MDM enrollment, and running a periodic device check-in.
 * The constructor builds the MDM SDK and SSO helper from the preferred store, and the enrollment
 * and check-in paths rely on them. Launch requests come in through launchWithProfileCheck or
 * launchResource and split into an install path or a launch path; each path reports back through
 * presenter.view callbacks keyed by a callback id. Enrollment and check-in run as coroutines on
 * the main dispatcher within this controller's own scope.
 */
package com.pelvaro.client.Receiver.presenters

import app.analytics.AnalyticsTracker
import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import com.pelvaro.client.Receiver.XMHelper.XMAdapter
import com.pelvaro.client.Receiver.mdm.MdmCallbackAdapter
import com.pelvaro.client.Receiver.mdm.TalmeRen
import com.pelvaro.client.Receiver.mdm.SSOHelper
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.Resource
import com.pelvaro.client.Receiver.repository.stores.SfResource
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.mdm.api.ApiResultFor
import com.pelvaro.mdm.api.DeviceCheckInResult
import com.pelvaro.mdm.api.MdmSdk
import com.pelvaro.mdm.api.MdmSdkFactory
import com.pelvaro.mdm.api.enums.AndroidEnterpriseProfileMode
import com.pelvaro.sdk.auth.api.AuthSDK
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Handles mobile app install and launch requests, MDM enrollment and device check-in.
 */
class MobileAppController(mContext: Context, presenter: BrowserPresenter, storeWrapper: IStoreRepository.UserStoreInput) : CoroutineScope {

    private var context: Context = mContext
    var presenter: BrowserPresenter = presenter
        private set

    lateinit var ssoHelper: SSOHelper
    lateinit var mdmSdk: MdmSdk

    /**
     * Built from the main-dispatcher context plus a SupervisorJob, so a failing coroutine launched
     * here does not cancel its siblings.
     */
    private val scope = CoroutineScope(coroutineContext + SupervisorJob())

    private val exceptionHandler: CoroutineExceptionHandler = UnhandledExceptionHandler(CoroutineExceptionHandler.Key)

    /**
     * Coroutine exception handler that only logs the throwable under this class's tag and does not
     * rethrow it.
     */
    class UnhandledExceptionHandler constructor(key: CoroutineExceptionHandler.Key) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, e: Throwable) {
            AppLogger.error("MobileAppController", "Unhandled exception caught " + e)
        }
    }

    companion object {}

    override val coroutineContext: CoroutineContext get() = Dispatchers.Main

    /**
     * mdmSdk and ssoHelper are lateinit and set only when the context has an application context;
     * otherwise any later use of them throws UninitializedPropertyAccessException.
     */
    init {
        val store: Store = storeWrapper.preferredStore
        val serverUrl: String = store.description
        var mdmAdapter = MdmCallbackAdapter(store)
            if (context.applicationContext != null) {
                mdmSdk = MdmSdkFactory().createMdmSdk(
                    context,
                    buildServerUrl(serverUrl = serverUrl),
                    mdmAdapter, TalmeRen
                )
                ssoHelper = SSOHelper(mdmSdk)
            }
    }

    private fun buildServerUrl(serverUrl: String): URL {
        return if (!(serverUrl.startsWith("http://") || serverUrl.startsWith("https://"))) {
            URL("https://${serverUrl}")
        } else {
            URL(serverUrl)
        }
    }
    
    fun cancelAll() {
       coroutineContext.cancel()
    }

    /**
     * Turns a raw install code into an InstallAppResult for the view: 0 becomes success, the
     * USER_CANCELLED ordinal becomes cancelled, and anything else becomes an error, including the
     * -1 that installFromResource returns.
     */
    private fun handleInstallResult(result: Int, callbackId: String) {
        var installResult = XMAdapter.InstallAppResult.RESULT_ERROR
        if (result == 0)
            installResult = XMAdapter.InstallAppResult.RESULT_SUCCESS
        else if (result == XMAdapter.InstallAppResult.USER_CANCELLED.ordinal)
            installResult = XMAdapter.InstallAppResult.USER_CANCELLED

        presenter.view.onInstallResult(callbackId, installResult)
    }

    /**
     * Clear AML local data
     */
    private suspend fun clearAMLData() {
        withContext(Dispatchers.IO) {
            AuthSDK.cleanDatabase()  // Clearing auth data
        }
    }

    private fun installFromResource(storeAppId: String, appLinkUrl: String, callbackId: String, resource: Resource?): Int {
        // Keeps the link from the first occurrence of a fixed marker onward; if the marker is
        // missing, indexOf returns -1 and substring throws.
        val appIdWithoutGUID = appLinkUrl.substring(appLinkUrl.indexOf("Citrix"))
        var appIntent: Int = -1;

        // This cast throws if resource is null or is not an SfResource.
        val sfResource = resource as SfResource
        val mobileAppLinkUrl = sfResource.mobileAppLinkUrl
        // With an empty or null mobile link nothing is attempted, and -1 is returned.
        if (!TextUtils.isEmpty(mobileAppLinkUrl)) {

            // When retryCount is 2, the app is sent to the Play Store by its MAM app id, or by its
            // bundle id if that is empty, and success is reported without waiting for an install
            // result.
            if (presenter.interactor.retryCount == 2) {
                var purchaseUrl: String = sfResource.mamAppIdOrEmpty
                if (TextUtils.isEmpty(purchaseUrl)) {
                    purchaseUrl = sfResource.mamBundleId
                }

                presenter.interactor.xmAdapter.goToPlayStore2(context, purchaseUrl)
                appIntent =  XMAdapter.InstallAppResult.RESULT_SUCCESS.ordinal
            } else {
                appIntent = installMobileApp(mobileAppLinkUrl!!, appIdWithoutGUID, storeAppId, callbackId)
            }
        }

        return appIntent
    }

    /**
     * API to launch MobileApp
     **/
    fun launchMobileApp(storeAppId: String, resource: Resource, callbackId: String, isLaunchResource: Boolean) {

        // A retryCount of 2 skips the launch path and goes to checkAndInstallApp, which launches
        // the app if it is installed and otherwise opens the store.
        if (presenter.interactor.retryCount == 2) {
            checkAndInstallApp(storeAppId, resource, callbackId, isLaunchResource)
            return
        }
        val displayName = resource.getTitle()

        if (presenter.isSecureHubAvailable(true)) {
            var launchResult = false
            try {
                val androidStoreIdentifier = (resource as SfResource).mamPackageId
                // Only a null package id falls back to the bundle id; an empty one is passed on as
                // is.
                val purchaseUrl = androidStoreIdentifier ?: resource.mamBundleId
                presenter.interactor.xmAdapter.launchApplication(purchaseUrl)
                launchResult = true
                AppLogger.info("MobileAppController", "Mobile App launch for Application : " + resource.getTitle() + " succeded.")
                presenter.view.handleMobileAppLaunchResponse(callbackId, storeAppId, resource, displayName, launchResult, isLaunchResource)

            } catch (e: Exception) {
                AppLogger.error("XM Launch App", "Launch App for mobile app " + resource.getTitle() + " failed with error" + AppLogger.getStackTraceString(e))

                presenter.view.handleMobileAppLaunchResponse(callbackId, storeAppId, resource, displayName, launchResult, isLaunchResource)
            }
            // Runs after both success and failure, but never when isSecureHubAvailable is false.
            presenter.onMobileAppLaunched(resource)
        } else {
            presenter.view.handleMobileAppLaunchResponse(callbackId, storeAppId, resource, displayName, false, isLaunchResource)
        }
    }

    private fun checkAndInstallApp(storeAppId: String, resource: Resource?, callbackId: String, isLaunchResource: Boolean) {
        // Unlike launchMobileApp, an empty package id also falls back to the bundle id here.
        var purchaseUrl = (resource as SfResource).mamPackageId
        if (TextUtils.isEmpty(purchaseUrl)) {
            purchaseUrl = resource.mamBundleId
        }
        val appLaunchDetailsMap: MutableMap<String, String> = kotlin.collections.LinkedHashMap()
        if (presenter.interactor.xmAdapter.isPackageInstalled(context, purchaseUrl)) {
            AppLogger.info("MobileAppController", "App already installed:$purchaseUrl")
            presenter.interactor.xmAdapter.launchApplication(purchaseUrl)
            // The analytics session is started before the Session_Information event is tracked, so
            // the event is logged within that session.
            AnalyticsTracker.getInstance().startSession(null)
            appLaunchDetailsMap.clear()
            appLaunchDetailsMap["Session_Type"] = "XENMOBILE_APP"
            AnalyticsTracker.getInstance().trackEvent("Session_Information", appLaunchDetailsMap)
            presenter.view.setStoreOptions(callbackId, true, isLaunchResource)
        } else {
            AppLogger.info("MobileAppController", "App not installed:$purchaseUrl")
            // The pending install is saved before the Play Store opens, so the callback id is
            // stored when control leaves the app.
            presenter.savePendingAppInstall(presenter.activity, storeAppId, callbackId)
            presenter.view.setStoreOptions(callbackId, false, isLaunchResource)
            presenter.interactor.xmAdapter.goToPlayStore2(context, purchaseUrl)
        }
    }

    /**
     * API to install Application on device.
     *
     * @return the install result ordinal; {@link InstallAppResult.USER_CANCELLED} when the install flow can't go on.
     **/
    fun installMobileApp(mobileAppLinkUrl: String, appIdWithoutGUID: String, storeAppId: String, callbackid: String): Int {
        // There are three outcomes: the adapter's install code, or the sign-in result when that
        // code is -2; USER_CANCELLED when isSecureHubAvailable is true but the hub is not
        // installed or not enrolled; and USER_CANCELLED with a saved pending install when it is
        // false.
        var appInstallResult: Int
        if (presenter.isSecureHubAvailable(true)) {
            if (presenter.interactor.xmAdapter.isSecureHubInstalled(context)
                && presenter.interactor.xmAdapter.isSecureHubEnrolled(context)) {
                // Try installing the app.
                    appInstallResult = presenter.interactor.xmAdapter.installApp(mobileAppLinkUrl, appIdWithoutGUID, context)
                    AppLogger.info("MobileAppController", "Result of app install: $appInstallResult")

                    // A result of -2 requests an online sign in.
                    if (appInstallResult == -2) {
                        AppLogger.info("MobileAppController", "Requesting online sign in.")
                        appInstallResult = presenter.interactor.xmAdapter.requestOnlineSignIn(context)
                        AppLogger.info("MobileAppController", "Result of online sign in: $appInstallResult")
                    }
                } else {
                    // XM user cancelled the install app flow.
                    appInstallResult = XMAdapter.InstallAppResult.USER_CANCELLED.ordinal
                    AppLogger.info("MobileAppController", "InstallApp: result = $appInstallResult")
                }
            }
           else {
                // XM user cancelled the install app flow.
                appInstallResult = XMAdapter.InstallAppResult.USER_CANCELLED.ordinal
            // Only this branch saves a pending install, so the request can be matched to its
            // callback id later.
            presenter.savePendingAppInstall(presenter.activity , storeAppId, callbackid)
                AppLogger.info("MobileAppController", "InstallApp: result = $appInstallResult")
            }
            return appInstallResult
        }


    /**
     * When javaScript is true, an install result goes back through onInstallResult, and a null
     * appLinkUrl throws at the !! assertion. Otherwise the launch path reports through
     * handleMobileAppLaunchResponse or setStoreOptions.
     */
    fun launchResource(javaScript: Boolean, storeAppId: String, resource: Resource, callbackid: String, appLinkUrl: String?, isLaunchResource: Boolean) {
        if (javaScript)
            handleInstallResult(installFromResource(storeAppId, appLinkUrl!!, callbackid, resource), callbackid)
        else
            launchMobileApp(storeAppId, resource, callbackid, isLaunchResource)
    }

    fun fetchEnrollmentToken(callbackid: String, isInstallApp: Boolean, isLaunchResource: Boolean) {
        // Runs on the main thread, so the loading indicator can be shown and hidden around the
        // suspending SDK calls.
        scope.launch(Dispatchers.Main) {
            presenter.view.showLoading()
            if (ssoHelper == null) {
                ssoHelper = SSOHelper(mdmSdk)
            }
            // A missing SSO token becomes an empty string, and the enrollment token request is
            // still made.
            val token = ssoHelper.getSSOToken(presenter.storeUrl) ?:""
            val result = mdmSdk.getEnrollmentTokens(token)

            presenter.view.hideLoading()
            val appLaunchDetailsMap: MutableMap<String, String> = kotlin.collections.LinkedHashMap()
            if (result is ApiResultFor.Success) {
                presenter.interactor.setEnrollmentType(presenter.activity, "AMAPI")
                appLaunchDetailsMap.clear()
                appLaunchDetailsMap["Enrolment"] = "AMAPI"
                presenter.interactor.deviceInfo.trackEvent("Device_Enrolment", appLaunchDetailsMap)
                // Runs as a separate child coroutine on the IO dispatcher and is not awaited, so
                // enrollment starts while the auth database is still being cleared.
                launch { clearAMLData() } // Clearing AML local data after successful enrollment

                presenter.view.startMdmEnrollment(result.value)
                presenter.interactor.settingsManager.putBoolean("disableCWAOnPersonalProfile", true)
            } else if (result is ApiResultFor.Failure) {
                AppLogger.info("MobileAppController", "Could not start enrollment due to error:" + result.exception.localizedMessage)
              completeInstallCallback(callbackid, isInstallApp, isLaunchResource)
            }
        }
    }

    /**
     * Reports a failed install: JavaScript-originated requests get RESULT_ERROR, and the rest get
     * setStoreOptions with false.
     */
    fun completeInstallCallback(callbackid: String, javaScript: Boolean, isLaunchResource: Boolean) {
        if (javaScript) {
            presenter.view.onInstallResult(callbackid, XMAdapter.InstallAppResult.RESULT_ERROR)
        } else {
            presenter.view.setStoreOptions(callbackid, false, isLaunchResource)
        }
    }

    fun launchWithProfileCheck(javaScript : Boolean, storeAppId : String, resource : Resource, callbackid : String, appLinkUrl: String?, isLaunchResource: Boolean)
    {
       val enrollmentType: AndroidEnterpriseProfileMode = presenter.interactor.enterpriseProfileMode
        val status = "Mode:$enrollmentType"
        println(status)
        val isEnrolledInProfile = presenter.interactor.settingsManager.getBoolean("enrolmentProfileStatus", false)
        val isWorkProfileAllowed = presenter.interactor.settingsManager.getBoolean("isWorkProfileAllowed", false)
        // The install dialog is shown only when all four hold: work profile supported, PERSONAL
        // mode, enrolled in the profile, and work profile allowed. If any one fails, the resource
        // launches directly.
        if (!presenter.isWorkProfileSupported() || enrollmentType != AndroidEnterpriseProfileMode.PERSONAL || !isEnrolledInProfile || !isWorkProfileAllowed) {
            launchResource(javaScript, storeAppId, resource, callbackid, appLinkUrl, isLaunchResource)
        } else {
            presenter.view.showInstallAppDialog(callbackid, javaScript, isLaunchResource)
        }
    }


    //Device check in Start

    fun startDeviceCheckInIfWork() {
        // Check-in is skipped for any profile mode other than WORK.
        if (presenter.interactor.enterpriseProfileMode == AndroidEnterpriseProfileMode.WORK) {
            startDeviceCheckIn()
        }
    }

    /**
     * Compares against the elapsed-realtime timestamp of the last successful check-in. For
     * example, with a stored 1,000,000 ms and a current 90,000,000 ms, the 89,000,000 ms gap
     * truncates to 24 hours, so the method returns false; a gap of 90,000,000 ms gives 25 hours
     * and true. A stored 0 means no success has been recorded yet, and a negative gap also counts
     * as recent.
     */
    fun shouldRunDeviceCheckIn(systemClock: Long): Boolean {
        var lastDeviceCheckInTimestamp = presenter.interactor.settingsManager.getLong("deviceCheckIn", 0L)
        if (lastDeviceCheckInTimestamp != 0L) {
            val diff = systemClock - lastDeviceCheckInTimestamp
            var diffHours = TimeUnit.MILLISECONDS.toHours(diff)
            if (diffHours <= 24) {
                AppLogger.debug("MobileAppController", "Device Check was triggered before")
                return false
            } else {
                return true
            }
        }
        return true
    }

    fun startDeviceCheckIn() {
        // Both conditions must hold: retryCount is 2 and more than 24 whole hours have passed
        // since the last success.
        if (presenter.interactor.retryCount == 2 && shouldRunDeviceCheckIn(SystemClock.elapsedRealtime())) {
            scope.launch(Dispatchers.Main) {
                AppLogger.debug("MobileAppController", "Device Check is triggered")
                var result = mdmSdk.deviceCheckIn()
                if (result is DeviceCheckInResult.Success) {
                    AppLogger.debug("MobileAppController", "Device Check succeeded!!")
                    // The timestamp is written only on success, so after a Failure or
                    // NoActionPerformed the next call tries again.
                    presenter.interactor.settingsManager.putLong("deviceCheckIn", SystemClock.elapsedRealtime())
                }
                else if (result is DeviceCheckInResult.Failure)
                {
                    AppLogger.error("MobileAppController", "Device Check Failed!!")
                }
                else if (result == DeviceCheckInResult.NoActionPerformed)
                {
                    AppLogger.error("MobileAppController", "No action performed on Device Check!!")
                }
            }
        }
    }

}
