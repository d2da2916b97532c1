/*
 * Bridges MDM SDK results to WelcomePresenter. getNSConfig reads the enrollment profile and passes
 * the gateway configuration, or null, to initMamSdk. retrieveSsoSecret fetches the SSO secret,
 * stores it through AuthSDK, then calls fetchMamPrereq. The presenter calls run on GlobalScope
 * coroutines on the Main dispatcher, while the AuthSDK token calls move to IO.
 */
package com.pelvaro.client.Receiver.mdm

import app.analytics.AnalyticsTracker
import com.pelvaro.client.Receiver.presenters.WelcomePresenter
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.mdm.api.ApiResultFor
import com.pelvaro.mdm.api.MdmSdk
import com.pelvaro.mdm.api.models.EnrollmentProfile
import com.pelvaro.mdm.api.enums.GatewayAuthType
import com.pelvaro.sdk.appcore.model.GatewayConfiguration
import com.pelvaro.sdk.auth.api.AuthSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SSOHelper(val mdmSdk: MdmSdk) {

    // Reads the gateway server from the enrollment profile and hands it (or null) to the presenter
    fun getNSConfig(presenter: WelcomePresenter, userName: String?, store: StoreFrontStore) {
        // GlobalScope means this coroutine is not cancelled with any screen or presenter and keeps
        // running after the caller returns.
        GlobalScope.launch(Dispatchers.Main) {
            AppLogger.error("SSOHelper", "Fetching getNSConfig..")
            val nsconf = mdmSdk.getEnrollmentProfileForUser()
            // If the result is neither Success nor Failure, initMamSdk is never called.
            if (nsconf is ApiResultFor.Success) {
                println("getNSConfig() success")
                // The value is cast to EnrollmentProfile; a missing gatewayServer takes the null
                // branch below.
                val configuration = (nsconf.value as EnrollmentProfile).androidEnrollmentType.gatewayServer
                configuration?.let {
                    AppLogger.error("SSOHelper",
                            "displayName:" + it.displayName + "url:" + it.url + "type:" + it.authenticationType)
                    // The auth type is matched by enum name, so a name absent from GatewayAuthType
                    // makes valueOf throw IllegalArgumentException.
                    val config =
                            GatewayConfiguration(it.displayName, it.url, GatewayAuthType.valueOf(it.authenticationType.name))
                    presenter.initMamSdk(userName, store, config)
                } ?: run {
                    AppLogger.error("SSOHelper", "Null NsConfig received ")
                    presenter.initMamSdk(userName, store, null)
                }
            } else if (nsconf is ApiResultFor.Failure) {
                AppLogger.error("SSOHelper", "getNSConfig() failed")
                presenter.initMamSdk(userName, store, null)
            }
        }
    }



    suspend fun getSSOToken(storeUrl: String?) = withContext(Dispatchers.IO) {
        AuthSDK.getSSOTokens(storeUrl)
    }

    /**
     * Both success and failure end in fetchMamPrereq, so the welcome flow continues whether or not
     * a secret was obtained.
     */
    fun retrieveSsoSecret(welcomePresenter: WelcomePresenter, store: StoreFrontStore) {
        GlobalScope.launch(Dispatchers.Main) {
            AppLogger.traceError2("SSOHelper", "retrieveSsoSecret called")
            val ssoSecret = mdmSdk.retrieveSsoSecret()
            if (ssoSecret is ApiResultFor.Success) {
                AppLogger.traceError2("SSOHelper", "retrieveSsoSecret success")
                val secret = ssoSecret.value as String
                // setSSOToken suspends until the IO work finishes, so the token is stored before
                // fetchMamPrereq runs.
                setSSOToken(secret)
                welcomePresenter.fetchMamPrereq(store)
            } else if (ssoSecret is ApiResultFor.Failure) {
                AppLogger.traceError2("SSOHelper", "retrieveSsoSecret failed")
                val properties: MutableMap<String, String> = mutableMapOf<String, String>()
                // Only the failure branch reports an analytics event, named AMAPI_SSO with
                // Enrolment set to Failed.
                properties["Enrolment"] = "Failed"
                AnalyticsTracker.getInstance().trackEvent("AMAPI_SSO", properties)
                welcomePresenter.fetchMamPrereq(store)
            }
            AppLogger.traceError2("SSOHelper", "sdk result received")
        }
    }

     /**
      * Runs the AuthSDK import on the IO dispatcher and returns its Boolean result.
      */
     suspend fun setSSOToken(secret: String?): Boolean {
        return withContext(Dispatchers.IO) {
            AppLogger.traceError2("SSOHelper", "AML import called")
            AuthSDK.setSSOTokens(secret)
        }
    }
}
