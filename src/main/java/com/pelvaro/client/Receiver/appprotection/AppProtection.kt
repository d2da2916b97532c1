package com.pelvaro.client.Receiver.appprotection

import app.analytics.AnalyticsTracker
import android.app.Activity
import app.guard.ProtectionRegistry
import app.guard.ProtectionSetup
import com.pelvaro.appprotection.FeatureFlagKeys
import com.pelvaro.appprotection.ProtectionModule
import com.pelvaro.appprotection.ProtectionType
import com.pelvaro.auth.ui.AuthDialogActivity
import com.pelvaro.auth.ui.AuthWebViewActivity
import com.pelvaro.authmanagerlite.customtab.WebViewActivity
import com.pelvaro.client.Receiver.ui.activities.IwsWebViewActivity
import com.pelvaro.client.Receiver.ui.activities.StoreWebActivity
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.module.vd.usb.ui.CtxManageUsbDevicesActivity
import com.pelvaro.hdx.client.gui.ReceiverViewActivity
import com.pelvaro.hdx.client.gui.ReceiverViewActivityMultiWindow
import com.pelvaro.hdx.client.gui.ReceiverViewActivityMultiprocess
import com.pelvaro.hdx.client.gui.ReceiverViewActivitySeparatedWindow
import com.pelvaro.hdx.client.gui.ReceiverViewExtendedScreenActivity
import com.pelvaro.hdx.client.gui.ReceiverViewExtendedScreenActivitySeparatedProcess
import com.pelvaro.hdx.client.gui.launcherActivity.HDXEngineLauncherActivity
import com.pelvaro.hdx.client.gui.launcherActivity.HDXRVALauncherActivity
import kotlin.reflect.KClass

/**
 * This class provides the functionality to enable or disable the app protection settings for the app
 */
internal class AppProtection private constructor() {
    companion object {
        fun getInstance() = appProtectionInstance

        /**
         * The instance is created lazily on first access to getInstance and then reused, since the
         * constructor is private.
         */
        private val appProtectionInstance by lazy { AppProtection() }

        /**
         * [List]<[KClass]> Used to maintain the list of activities which requires Auth level protections
         */
        private val authActivities: List<KClass<out Activity>> = listOf(
            AuthWebViewActivity::class,
            AuthDialogActivity::class,
            WebViewActivity::class,
            StoreWebActivity::class,
            IwsWebViewActivity::class
        )

        /**
         * [List]<[KClass]> Used to maintain the list of activities which requires Web protections
         */
        private val webSaasActivities: List<KClass<out Activity>> = listOf(
            IwsWebViewActivity::class
        )

        /**
         * [List]<[KClass]> Used to maintain the list of activities which requires HDX level protections
         */
        private val hdxActivities: List<KClass<out Activity>> =
            listOf(
                ReceiverViewActivity::class,
                ReceiverViewExtendedScreenActivity::class,
                ReceiverViewExtendedScreenActivitySeparatedProcess::class,
                HDXRVALauncherActivity::class,
                HDXEngineLauncherActivity::class,
                ReceiverViewActivitySeparatedWindow::class,
                ReceiverViewActivityMultiWindow::class,
                ReceiverViewActivityMultiprocess::class,
                CtxManageUsbDevicesActivity::class
            )

        /**
         * The protection registry and the flags API are fetched once, when the companion object
         * loads.
         */
        private var protectionManager: ProtectionRegistry = ProtectionRegistry.instance
        private val featureManager = ProtectionSetup.flagsApi

    }

    data class AppProtectionStatus (
        val isASCEnabled: Boolean,
        val isAKLEnabled: Boolean
    )
    /**
     * Applies the app protection settings based on the policies.
     *
     * @return which of the protections were applied on the auth screen.
     */
    fun applyProtections(
        isAppProtectionEnabled: Boolean,
        isASCRestricted: Boolean,
        isAKLEnabled : Boolean,
        isAKLRestricted: Boolean
    ): AppProtectionStatus
    {
        // The policies are set before any protection is added, and they are always refreshed, even
        // when every flag is false, so earlier true values do not linger.
        updateProtectionFlags(isAppProtectionEnabled , isAKLEnabled)
        var isASCEnabled = false
        var isAKLProtectionEnabled = false

        // Screen-capture blocking needs both the global protection policy and the restriction.
        // Only that one protection is added for the auth screen.
        if (isAppProtectionEnabled && isASCRestricted) {
            //Only anti screen capture is applied on AuthScreen.
            enableProtection(
                ProtectionModule.AUTH_SCREEN,
                ProtectionType.ANTI_SCREEN_CAPTURE
            )
            isASCEnabled = true
        }

        // Key-logging protection brings developer-options and accessibility protection along with
        // it, all for the auth screen, and only when AKL is both enabled and restricted.
        if (isAKLEnabled && isAKLRestricted ) {
            //AntiKeyLogging, DeveloperOptions and Accessibility Protections are applied on AuthScreen.
            enableProtection(
                ProtectionModule.AUTH_SCREEN,
                ProtectionType.ANTI_KEY_LOGGING
            )
            enableProtection(
                ProtectionModule.AUTH_SCREEN,
                ProtectionType.DEVELOPER_OPTIONS
            )
            enableProtection(
                ProtectionModule.AUTH_SCREEN,
                ProtectionType.ACCESSIBILITY
            )
            isAKLProtectionEnabled = true
        }

        // The result reports what was added just now, not what was added by earlier calls.
        return AppProtectionStatus(isASCEnabled, isAKLProtectionEnabled)
    }

    /**
     * Enables a protection for the given feature.
     *
     * @param protection to be enabled
     */
    fun enableProtection(feature: ProtectionModule, protection: ProtectionType) {
        ProtectionSetup.flagsApi.addProtection(feature, protection)
    }


    /**
     * Registers the activities of each protection module.
     *
     */
    fun registerActivities() {
        // Each module's activity list is spread into varargs; these registrations decide which
        // screens each module's protections cover.
        featureManager.addActivities(ProtectionModule.AUTH_SCREEN, *authActivities.toTypedArray())
        // IwsWebViewActivity is in both the auth and the web SaaS lists, so it gets the
        // protections of both modules.
        featureManager.addActivities(ProtectionModule.WEB_SAAS_APP_SCREEN, *webSaasActivities.toTypedArray())
        featureManager.addActivities(ProtectionModule.HDX_SESSION_SCREEN, *hdxActivities.toTypedArray())
    }

    /**
     * Applies the application protection features set.
     */
    fun applyGlobalProtection(
        isAppProtectionEnabled: Boolean,
        isASCRestricted: Boolean,
        isAKLEnabled : Boolean,
        isAKLRestricted: Boolean
    ) {
        // This uses the same rules as applyProtections, but applies them app-wide through a single
        // set instead of per auth screen.
        updateProtectionFlags(isAppProtectionEnabled, isAKLEnabled)

        // A set keeps each protection type once, and an empty set is still passed on below.
        val protections: MutableSet<ProtectionType> = HashSet()

        if (isAppProtectionEnabled && isASCRestricted) {
            // The analytics restriction is recorded only when the protection is really applied;
            // nothing is recorded for the unrestricted case.
            AnalyticsTracker.getInstance().setProperty("MDM_Screenshot_Restricted", "true")
            protections.add(ProtectionType.ANTI_SCREEN_CAPTURE)
        }

        if (isAKLEnabled && isAKLRestricted) {
            AnalyticsTracker.getInstance().setProperty("MDM_AKL_Restricted", "true")
            protections.add(ProtectionType.ANTI_KEY_LOGGING)
            protections.add(ProtectionType.DEVELOPER_OPTIONS)
            protections.add(ProtectionType.ACCESSIBILITY)
        }

        // The event is logged before the protections are handed to the SDK, so it reflects what
        // was requested.
        AndroidUtil.logAppProtectionEvent("Global_Protection", AndroidUtil.getAppProtectionState(
            protections.contains(ProtectionType.ANTI_SCREEN_CAPTURE), protections.contains(ProtectionType.ANTI_KEY_LOGGING)))
        setGlobalProtectionforApp(protections)
    }


    /**
     * Sets the feature flags of the protection SDK.
     * @param featureFlagMap
     */
    fun setFeatureFlags(featureFlagMap: Map<FeatureFlagKeys, Boolean>) {
        ProtectionSetup.flagsApi.setFlags(featureFlagMap)
    }

    /**
     * Sets the given protections globally for the app.
     *
     * @param protections types of protections set.
     */
    fun setGlobalProtectionforApp(protections: MutableSet<ProtectionType>) {
        // Global protections are set inside the SDK initialize block, so they take effect as part
        // of initialization.
        ProtectionSetup.configure {
            addProtections(protections)
        }
    }

    /**
     * Initialise the global policy to check during protection
     * @param isEnable yes then enable the anti screen capture protection.
     * @param isEnable2 yes then enable the anti key logging, accessibility and developer options protections.
     */
    fun updateProtectionFlags(isEnable: Boolean, isEnable2: Boolean) {
        // The flag for key logging also controls accessibility and developer options, so the three
        // are always enabled or disabled together.
        val policyMap: Map<ProtectionType, Boolean> = mapOf(
            ProtectionType.ANTI_SCREEN_CAPTURE to isEnable,
            ProtectionType.ANTI_KEY_LOGGING to isEnable2,
            ProtectionType.ACCESSIBILITY to isEnable2,
            ProtectionType.DEVELOPER_OPTIONS to isEnable2
        )

        ProtectionSetup
            .policyApi
            .setPolicies(policyMap.mapKeys { it.key.policyKey })
    }
}
