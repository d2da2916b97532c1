/*
 * Handles an incoming custom-scheme URL whose tail is Base64 text holding ampersand-separated
 * action, gatewayUrl and storeUrl pairs, and turns it into a dialog on the hosting
 * ProtocolHandlerActivity. Control runs from handleOpenUrl through a policy check, Base64 decoding
 * and a UTF-8 check, then parseUrlParams and a lookup against the saved stores. A store that is
 * already saved leads to a switch-store prompt, an addStore action leads to an add-store prompt,
 * and any other action ends the activity. Dialog buttons either launch a follow-up activity or
 * call finishActivity, so most outcomes end by finishing the hosting activity.
 */
package com.pelvaro.client.Receiver.presenters

import app.analytics.AnalyticsTracker
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Base64
import com.pelvaro.client.Receiver.contracts.StorePolicy
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl
import com.pelvaro.client.Receiver.ui.activities.ProtocolHandlerActivity
import com.pelvaro.client.Receiver.usecases.UseCase
import com.pelvaro.client.Receiver.usecases.UseCaseHandler
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.AppPreferences2
import com.pelvaro.client.Receiver.util.PackageUtil
import device.DeviceHelper
import app.factory.ComponentFactory
import app.factory.ServiceFactory2
import launcher.ActivityLauncher
import org.parceler.Parcels
import app.params2.SwitchStoreResponse
import resources.ResourceIds

/**
 * Manager class responsible for handling native store URL scheme detection and processing
 */
class NativeStoreDetection(val activity: ProtocolHandlerActivity) {
    
    /**
     * Log tag shared with SwitchStoreCallback, which reads it through its detection reference.
     */
    private val TAG = "NativeStoreDetection"
    /**
     * Compared against the parsed action ignoring case, so "AddStore" and "addstore" both select
     * the add-store path.
     */
    private val STORE_ACTION = "addStore"
    
    /**
     * Takes everything after the scheme prefix as the Base64 payload, so the prefix followed by X
     * yields content X.
     */
    fun handleOpenUrl(url: String) {
        // Example URL: citrixapp://open/BASE64_DATA
        var content: String = url.substring(url.indexOf("citrixapp://open/") + "citrixapp://open/".length)
        
        // Check if restricted mode is enabled
        if (DeviceHelper.isRestrictedPolicy(AppPreferences2.getInstance().getInt("managePolicyType", 0))) {
            // The managePolicyType preference (default 0) is checked by DeviceHelper; when it
            // counts as restricted, the payload is never decoded, and only this dialog and an
            // analytics event result.
            showRestrictedModeDialog()
            AnalyticsTracker.getInstance().trackEvent("Native_CWA_Detection", "Native_CWA_Restricted_Mode")
        } else {
            handleEncodedUrl(content)
        }
    }

    /**
     * Decodes with Base64.DEFAULT; malformed input throws IllegalArgumentException, which is
     * logged, and the activity finishes without showing any dialog.
     */
    private fun handleEncodedUrl(encodedUrl: String) {
        val decodedBytes = try {
            Base64.decode(encodedUrl, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            AppLogger.error(TAG, "Error in decoding the url")
            activity.finish()
            return
        }
        
        // Only bytes that pass the UTF-8 check are acted on; other bytes are still parsed, but
        // only to show their storeUrl in the blocked dialog.
        if (AndroidUtil.isValidUtf8(decodedBytes)) {
            handleDecodedUrl(decodedBytes)
        } else {
            // Handle case where URL is not UTF-8
            showUrlBlockedDialog(decodedBytes)
        }
    }

    /**
     * The saved-store lookup runs first, so a storeUrl that is already configured gets the switch
     * prompt even when the action is addStore.
     */
    private fun handleDecodedUrl(decodedBytes: ByteArray) {
        val (action, gatewayUrl, storeUrl) = parseUrlParams(decodedBytes)
        if (storeUrl != null) {
            val configuredStore = findConfiguredStore(storeUrl)
            if (configuredStore != null) {
                showSwitchStoreDialog(storeUrl, configuredStore)
                return
            }
        }
        if (STORE_ACTION.equals(action, ignoreCase = true)) {
            var finalGatewayUrl = gatewayUrl
            var finalStoreUrl = storeUrl
            if (finalGatewayUrl == null) {
                // Without a gateway the store URL is added; it stays the store URL only if it has a path
                finalGatewayUrl = storeUrl
                if (!PackageUtil.hasUrlPath(storeUrl)) {
                    finalStoreUrl = null
                }
            }
            // When both URLs are null, no dialog is shown and this method does not finish the
            // activity.
            finalGatewayUrl?.let { showAddStoreDialog(it, finalStoreUrl) }
        } else {
            // A missing or unknown action closes the activity with no dialog.
            finishActivity()
        }
    }

    fun parseUrlParams(decodedBytes: ByteArray): Triple<String?, String?, String?> {
            var action: String? = null
            var gatewayUrl: String? = null
            var storeUrl: String? = null
            val parts = String(decodedBytes, Charsets.UTF_8).split("&")
            for (part in parts) {
                when {
                    part.startsWith("action=") -> action = part.substring(7)
                    part.startsWith("gatewayUrl=") -> gatewayUrl = part.substring(11)
                    part.startsWith("storeUrl=") -> storeUrl = part.substring(9)
                }
            }
            return Triple(action, gatewayUrl, storeUrl)
        }

    private fun findConfiguredStore(storeUrl: String): IStoreRepository.UserStoreInput? {
        val storeRepository = ServiceFactory2.createStoreRepository()
        val savedStores = storeRepository.getStoreWrappers()
        var cleanStoreUrl = storeUrl
        if (storeUrl.endsWith("/discovery", ignoreCase = true)) {
            cleanStoreUrl = storeUrl.substring(0, storeUrl.length - "/discovery".length)
        }
        for (storeWrapper in savedStores) {
            if (storeWrapper.userInput.contains(cleanStoreUrl, ignoreCase = true) ||
                storeWrapper.store.url?.toString() == cleanStoreUrl ||
                storeWrapper.store.address.contains(cleanStoreUrl, ignoreCase = true)) {
                // The analytics event fires only when a match is found.
                AnalyticsTracker.getInstance().trackEvent("Native_CWA_Detection", "Native_CWA_Store_Already_Configured")
                return storeWrapper
            }
        }
        return null
    }

    /**
     * The gateway URL is HTML-escaped before it goes into the bold markup, so characters such as
     * '<' show literally. The dialog cannot be cancelled, so only its two buttons close it.
     */
    private fun showAddStoreDialog(gatewayUrl: String, storeUrl: String?) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(ResourceIds.addStoreTitle)
        
        val message = Html.fromHtml(
            activity.getString(ResourceIds.addStoreMessage) + 
            "<br><br><b>" + TextUtils.htmlEncode(gatewayUrl) + "</b>",
            Html.FROM_HTML_MODE_LEGACY
        )
        
        builder.setMessage(message)
        builder.setCancelable(false)
        
        builder.setPositiveButton(ResourceIds.addStoreButton) { _, _ ->
            startAddingStore(gatewayUrl, storeUrl)
            // The add-store activity is launched before this activity finishes.
            activity.finish()
        }
        
        builder.setNegativeButton(ResourceIds.cancelButton) { dialog, _ ->
            dialog.dismiss()
            finishActivity()
        }

        builder.show()
    }
    
    /**
     * Builds a StorePolicy with the web interface disabled and passes it wrapped by Parceler under
     * the "storePolicy" extra, which is the key the add-store activity must read.
     */
    private fun startAddingStore(gatewayUrl: String, storeUrl: String?) {
        val userStore = StorePolicy.StorePolicyBuilder(gatewayUrl, storeUrl)
        userStore.setWebInterfaceEnabled(false)
        val userPolicy = userStore.build()
        val userPolicyBundle = Bundle()
        userPolicyBundle.putParcelable("storePolicy", Parcels.wrap(userPolicy))
        val myintent = Intent(activity, ComponentFactory.getAddStoreActivityClass())
        myintent.putExtras(userPolicyBundle)
        ActivityLauncher.launch(activity, myintent)
        AnalyticsTracker.getInstance().trackEvent("Native_CWA_Detection", "Native_CWA_Start_Adding_Store")
    }
    
    /**
     * Runs the switch use case through UseCaseHandler; the outcome is handled only in
     * SwitchStoreCallback, which also finishes the activity.
     */
    private fun switchStore(storeWrapper: IStoreRepository.UserStoreInput) {
        StoreRepositoryImpl.getInstance()
        val switchStoreHandler = ComponentFactory.createSwitchStoreHandler()
        val switchStoreQuery = ComponentFactory.createStoreQuery(storeWrapper.userInput, storeWrapper.store, false)
        UseCaseHandler.getInstance().execute(switchStoreHandler, switchStoreQuery, SwitchStoreCallback(storeWrapper, this))
    }
    
    /**
     * Keeps the chosen store wrapper and the owning detection object so it can launch activities
     * and finish once the switch completes.
     */
    private class SwitchStoreCallback(
        private val storeWrapper: IStoreRepository.UserStoreInput,
        private val detection: NativeStoreDetection
    ) : UseCase.UseCaseCallback<SwitchStoreResponse> {
        /**
         * The failure is logged and the activity is closed without retrying.
         */
        override fun onError(response: SwitchStoreResponse) {
            AppLogger.warn(detection.TAG, "Store already configured, but switching failed")
            detection.finishActivity()
        }

        /**
         * Picks the web store activity when the store reports isWebUIReady, otherwise the browser
         * activity, and passes the store id as the "storeID" extra.
         */
        override fun onSuccess(response: SwitchStoreResponse) {
            AndroidUtil.killWficaProcesses()
            val isWebStore: Boolean = storeWrapper.store.isWebUIReady
            var myIntent: Intent? = null;
            if (isWebStore) {
                myIntent = Intent(detection.activity, ComponentFactory.getStoreWebActivityClass())
            } else {
                myIntent = Intent(detection.activity, ComponentFactory.getStoreBrowserActivityClass())
            }
            myIntent.putExtra("storeID", storeWrapper.store.storeId)
            if (isWebStore) {
                ActivityLauncher.launchWithClass(detection.activity,
                    ComponentFactory.getStoreWebActivityClass(), myIntent)
            } else {
                ActivityLauncher.launch(detection.activity, myIntent)
            }
            // Finishes only after the store activity has been launched.
            detection.finishActivity()
        }
    }
    
    private fun showSwitchStoreDialog(storeUrl: String, storeWrapper: IStoreRepository.UserStoreInput) {
        // The store URL is escaped and shown in bold ahead of the localized switch message.
        val switchMessage = "<b>" + TextUtils.htmlEncode(storeUrl) + "</b> <br><br> " + activity.getString(ResourceIds.switchStoreMessage)
        showConfirmDialog(ResourceIds.switchStoreTitle, switchMessage, ResourceIds.switchStoreButton,
            { switchStore(storeWrapper) },
            ResourceIds.cancelButton,
            { finishActivity() })
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(ResourceIds.switchStoreTitle)
        builder.setMessage(Html.fromHtml(switchMessage, Html.FROM_HTML_MODE_LEGACY))
        builder.setCancelable(false)

        builder.setPositiveButton(ResourceIds.switchStoreButton) { _, _ ->
            switchStore(storeWrapper)
        }

        builder.setNegativeButton(ResourceIds.cancelButton) { dialog, _ ->
            dialog.dismiss()
            finishActivity()
        }

        builder.show()
        AppLogger.warn(TAG, "Store already configured")
    }
    
    /**
     * Parses the bytes as UTF-8 only to extract storeUrl; when it is absent, the message shows the
     * text "null", while the analytics Param2 gets an empty string.
     */
    private fun showUrlBlockedDialog(decodedBytes: ByteArray) {
        val (_, _, storeUrl) = parseUrlParams(decodedBytes)
        val message = activity.getString(ResourceIds.urlBlockedMessage) +
            "<br><br><b>" + TextUtils.htmlEncode(storeUrl.toString()) + "</b>"
        showConfirmDialog(ResourceIds.urlBlockedTitle, message, ResourceIds.dismissButton, { finishActivity() }, null, null)
        AppLogger.error(TAG, "Error store Url is not UTF-8")
        val eventProperties: MutableMap<String, String> = HashMap()
        eventProperties.put("Param1", "Native_CWA_Blocked_URL")
        eventProperties.put("Param2", storeUrl ?: "")
        AnalyticsTracker.getInstance().trackEvent("Native_CWA_Detection", eventProperties)
    }
    
    /**
     * Offers a single dismiss button that finishes the activity, so the store is never added.
     */
    private fun showRestrictedModeDialog() {

        val dismissButtonTitle: Int = ResourceIds.dismissButton
        val title: Int = ResourceIds.restrictedModeTitle
        val message: String = activity.resources.getString(ResourceIds.restrictedModeMessage)
        showConfirmDialog(title, message, dismissButtonTitle, { finishActivity() }, null, null)
        AppLogger.warn(TAG, "Restricted mode detected, cannot add store")
    }
    
    /**
     * The message is rendered as HTML, so callers escape any URL text they insert. The dialog
     * cannot be cancelled; the positive button dismisses it and then runs onConfirm, and a
     * negative button is added only when buttonNoTitle is non-null, with onCancel run if given.
     */
    fun showConfirmDialog(
        title: Int,
        message: String,
        buttonYesTitle: Int,
        onConfirm: () -> Unit,
        buttonNoTitle: Int?,
        onCancel: (() -> Unit)?
    ) {
        val mEulaDialogBuilder = AlertDialog.Builder(activity)

        mEulaDialogBuilder.setTitle(title)
        mEulaDialogBuilder.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY))
        mEulaDialogBuilder.setCancelable(false)

        mEulaDialogBuilder.setPositiveButton(buttonYesTitle) { dialog, _ ->
            dialog.dismiss()
            onConfirm()
        }

        // Optional NO button
        if (buttonNoTitle != null) {
            mEulaDialogBuilder.setNegativeButton(buttonNoTitle) { dialog, _ ->
                dialog.dismiss()
                onCancel?.invoke()
            }
        }

        mEulaDialogBuilder.show()
    }
    
    /**
     * Shared exit path for the dialogs and SwitchStoreCallback.
     */
    fun finishActivity() {
        activity.finish()
    }
}
