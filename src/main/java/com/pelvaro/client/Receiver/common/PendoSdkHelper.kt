/*
 * Starts and ends Pendo analytics sessions for a store, using repositories, preferences, a
 * scheduler and services injected through Koin. init sets up the SDK with a key. putBoolean then
 * picks a path by its isCloud flag: cloud stores reuse orgId and identityId from preferences, or
 * fetch them for a roaming store front on the IO scheduler before starting a session, while
 * on-prem stores build and cache a visitor id once. Every path sends the same device and app
 * account data, and clear wipes the cached ids and ends the session.
 */
package com.pelvaro.client.Receiver.common

import android.app.Application
import android.content.Context
import android.os.Build
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront
import com.pelvaro.client.Receiver.repository.stores.api.storefront.UserDetailsService
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.Receiver.util.AppPreferences2
import com.pelvaro.client.Receiver.util.DeviceInfo
import io.reactivex.Scheduler
import io.reactivex.observers.DisposableObserver
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named
import sdk.pendo.io.Pendo

class PendoSdkHelper : PreferenceWriter2, KoinComponent {
    private val TAG = "PendoSdkHelper"

    private val encryptedKey: String =
        "+aU9U]?gpPT#G3\$.nORB:%Nly(Q`9|~ngRY^RU}0fNv\$DT}2JG~qXi.J':6|asxM7)m8Tr,C&+En\\g+`%-jly[&E57SxSX;DG)Rnwd:]F(/euXoJD3fqNU%5D2etQam@B&dj[SlGD1cmoSE>-\$L*X]}6{.alJQ35y-J_HPV/*-bnKZ1P*+KiIYfO<{]cjW29v)\\}DWg,t(#]fU0*=(DzPJu1~w3\\CIqN}%BWDS-<ru4adQo~7tVU@Pn53rySdD*9lqWbdOo#6q-x>B[2yp,Tb@'1/nTW_?l\$-ySZI>XEtkOJ:Ig20l(Y6Ii2bvP_\\GC(.j9RBF}#)h%l4:c8qhMU47xvah#f3Dw((r2hX8P6^e\$DR6xs]c#L.5N~[ciK-4'|ia1EO>\\w#agM/2N'X_BOM=Mm}^+d:1Ytzj-QM:qwz]x@'FTSPscHLNp\\;B~`j(M|r\\^Bd*woZz8j`R3c6[(@NM`P(Kyge?l5uo6?v+kcxw&a|H;m-KnF\$|O&QX6d-z^oUiA3-8)2ts:Tt~+iqclCq;7JIF5^Df8`l`>=_tl]ER)|o>GKde>K9#GkF.mXY0(IIokNZj3~hKP<]DfRBCoCTyA'*j6"

    private val storeRepository: IStoreRepository by inject()
    private val userDetailsService : UserDetailsService by inject(
        named(
            "userDetailService"
        )
    )
    private val preferences: AppPreferences2 by inject()
    private val ioScheduler: Scheduler by inject(
        named(
            "defaultIOScheduler"
        )
    )

    private val applicationId: String by inject(
        qualifier = named("applicationId")
    )

    private val context: Context by inject()
    private val logger: Logger2 by inject()
    /**
     * Set to true after each Pendo.startSession call made through startPendoSession.
     */
    private var sessionStarted: Boolean = false

    /**
     * Cloud path: when both orgId and identityId are cached, the session starts at once with
     * identityId as the visitor and orgId as the account. If either is null or empty, the ids are
     * requested from the store instead.
     */
    private fun startUserSession(storeId: String?) {
        val existingUserId = preferences.getString("orgId", null)
        val identityId = preferences.getString("identityId", null)
        val accountData = createAccountData()
        if (!existingUserId.isNullOrEmpty() && !identityId.isNullOrEmpty()) {
            startPendoSession(identityId, existingUserId, accountData, null)
        } else {
            fetchUserDetails(accountData, storeId)
        }
    }

    /**
     * Builds the account data map sent with every session, reading isProductionBuild from Koin on
     * each call. Non-production builds report DEBUG. Production builds report RELEASE when
     * getMdmMode returns 0 and ENTERPRISE for any other value. Screen size becomes a brace string,
     * so a width of 411 and a height of 891 give {411,891}.
     */
    private fun createAccountData(): Map<String, Any?> {
        val deviceType = if (AndroidUtil.isTabletLayout1024(context)) "Android_Tablet" else "Android_Phone"
        val osVersion = Build.VERSION.SDK_INT
        val deviceId = DeviceInfo.getDeviceId()
        val appVersion = AndroidUtil.getAppVersionName()
        val buildEnv = getKoin().get<Boolean>(named("isProductionBuild"))
        val appReleaseType = if (buildEnv) {
            if (AndroidUtil.getMdmMode() == 0) "RELEASE" else "ENTERPRISE"
        } else "DEBUG"
        val appName = applicationId
        val screenSize = AndroidUtil.getScreenSizeDp()
        val screenSizeValue = "{${screenSize.width},${screenSize.height}}"
        val device = Build.MODEL
        val language = AndroidUtil.getLanguageCode()
        val cwaBuildVersion = AndroidUtil.getBuildNumber()
        val manufacturer = Build.MANUFACTURER
        return mapOf (
            "ws_deviceType" to deviceType,
            "ws_osVersion" to osVersion,
            "ws_deviceId" to deviceId,
            "ws_appVersion" to appVersion,
            "ws_appReleaseType" to appReleaseType,
            "ws_appname" to appName,
            "ws_screenSize" to screenSizeValue,
            "ws_language" to language,
            "ws_model" to device,
            "ws_cwaBuildVersion" to cwaBuildVersion,
            "ws_manufacturer" to manufacturer
        )
    }

    /**
     * The request is made only for a non-empty store id whose stored input holds a roaming store
     * front. Otherwise only an info line is logged and no session starts. Subscribing returns at
     * once, so the session starts later, on the IO scheduler.
     */
    private fun fetchUserDetails(accountData: Map<String, Any?>, storeId: String?) {
        if (!storeId.isNullOrEmpty()) {
            val storeWrapper = storeRepository.getUserStoreInput(storeId)?.store
            if (storeWrapper != null && storeWrapper is CitrixStoreFront && (storeWrapper as CitrixStoreFront).isRoaming()) {
                userDetailsService.userDetailsObservable(storeWrapper).subscribeOn(ioScheduler)
                    .observeOn(ioScheduler).subscribeWith(object :
                        DisposableObserver<UserDetailsService.UserDetails>() {
                        override fun onError(e: Throwable) {
                            logger.logWarning(TAG, "Got error while getting UserDetails")
                        }

                        override fun onComplete() {
                            logger.logError(TAG, "UserDetails fetch completed")
                        }

                        override fun onNext(userDetailsResponse: UserDetailsService.UserDetails) {
                            logger.logError(TAG, "Successfully got UserDetails")
                            val orgId = userDetailsResponse.orgId
                            val identityId = userDetailsResponse.identityId
                            // The session starts only when the response carries both ids
                            // non-empty. Otherwise the response is dropped without a session.
                            if (!orgId.isNullOrEmpty() && !identityId.isNullOrEmpty()) {
                                startPendoSession(identityId, orgId, accountData, null)
                            }
                        }
                    })
            } else {
                logger.logInfo(TAG, "Store wrapper is null, not getting UserDetails")
            }
        } else {
            logger.logInfo(TAG, "Store id passed is null, cannot fetch store")
        }
    }

    private fun startOnPremSession(storeId: String?) {
        if (!storeId.isNullOrEmpty()) {
            // user id for on-prem scenario (in strefront case) should be created with store session id and app deviceId
            // and store it in app preferences ones, every time start id from preferences for on-prem store
            var userId = preferences.getString("pendoOnPremUserId", null)
            // The id is built only when none is cached: the store session id, or an empty string
            // if it is null or empty, followed by the device id. For example, session abc and
            // device 123 give abc123. Later calls reuse the cached value until clear removes it.
            if (userId.isNullOrEmpty()) {
                val storeSessionId = storeRepository.getUserStoreInput(storeId)?.store?.sessionId
                val deviceId = DeviceInfo.getDeviceId()
                userId = (storeSessionId.takeUnless { it.isNullOrEmpty() } ?: "") + deviceId
                preferences.putString("pendoOnPremUserId", userId)
            }
            val accountData: Map<String, Any?> = createAccountData()
            // On-prem sessions use the store id as the account id, where cloud sessions use orgId.
            startPendoSession(userId, storeId, accountData, null)
        } else {
            logger.logInfo(TAG, "store id is not provided.")
        }
    }

    /**
     * Every caller passes null visitor data. The flag is set only after Pendo.startSession
     * returns.
     */
    private fun startPendoSession(
        visitorId: String,
        accountId: String,
        accountData: Map<String, Any?>?,
        visitorData: Map<String, Any?>?
    ) {
        Pendo.startSession(
            visitorId,
            accountId,
            accountData,
            visitorData
        )
        sessionStarted = true
    }

    private fun decryptKey(codedKey: String): String {
        return KeyObfuscator.obfuscateKey(codedKey)
    }

    /**
     * The isCloud argument selects the cloud or on-prem path for the given store id. Neither path
     * stores the flag itself.
     */
    override fun putBoolean(storeId: String?, isCloud: Boolean) {
        if (isCloud) startUserSession(storeId)
        else startOnPremSession(storeId)
    }

    /**
     * The SDK receives the key that decryptKey produces from the stored string, with null for both
     * remaining options.
     */
    override fun init(app: Application) {
        Pendo.setup(app, decryptKey(encryptedKey), null, null)
    }

    override fun clear() {
        //Clear all the user data from preferences
        preferences.putString("orgId", null)
        // With these ids nulled, the next putBoolean must fetch the cloud ids again or build a new
        // on-prem id rather than reuse the previous user's values.
        preferences.putString("identityId", null)
        preferences.putString("pendoOnPremUserId", null)
        // End Pendo session
        Pendo.endSession()

    }
}
