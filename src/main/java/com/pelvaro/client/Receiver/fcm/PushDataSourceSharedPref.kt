/*
 * Keeps push registration state for one device in a named preference store resolved from Koin, as
 * the local storage side of PushRegistrationContract. savePushRegistrationParams writes the store
 * and endpoint fields, registerDevice adds the device id and registered flag, and
 * getPushRegistrationParams reads them all back into one PushRegistrationParams. Customer id, user
 * id, both endpoints and the device id go through the secure setters, while store fields and
 * status values are plain. A saved customer id marks params as present, and a read for a store
 * other than the saved one wipes all keys this class writes.
 */
package com.pelvaro.client.Receiver.fcm

import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.common.AppPreferences
import com.pelvaro.client.Receiver.common.NoDataError
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import org.koin.core.KoinComponent
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import app.push.PushRegistrationParams
import app.push.PushRegistrationResult
import io.reactivex.Observable as Observable2
import java.net.URLDecoder

class PushDataSourceSharedPref : KoinComponent, PushRegistrationContract {

    private val TAG = "PushDataSourceSharedPref"
    /**
     * The preference store is looked up under this name in the root scope.
     */
    private val qualifier: Qualifier = named("defaultSharedPreference")
    private val scope: Scope = getKoin().rootScope

    // Shared Prefs
    private val sharedPref: AppPreferences by lazy {
        // Resolved on first access rather than at construction, so the named preference definition
        // only has to exist by the first read or write.
        scope.get(qualifier = qualifier)
    }

    /**
     * Null passes through; otherwise the one-argument URLDecoder.decode, which uses the platform
     * default charset, turns %XX escapes and '+' into characters, e.g. "a%2Fb+c" becomes "a/b c".
     */
    internal fun decode(url: String?): String? = url?.let { URLDecoder.decode(it) }

    /**
     * Copies the customer id and both endpoint URLs from their plain entries into the secure slots
     * that the other methods read.
     */
    fun encryptOnUpgrade() {
        AppLogger.instance.logInfo(TAG, "Encrypting FCM data on upgrade")
        // A missing plain key reads as an empty string, so an empty secure value is written rather
        // than none.
        val customerId = sharedPref.getString("sharedPrefCustomerId", "");
        sharedPref.setSecureString("sharedPrefCustomerId", customerId)

        val rergistrationUrl = sharedPref.getString("sharedPrefRegistrationUrl", "");
        sharedPref.setSecureString("sharedPrefRegistrationUrl", rergistrationUrl)

        val deRegistrationUrl = sharedPref.getString("sharedPrefDeRegistrationUrl", "");
        sharedPref.setSecureString("sharedPrefDeRegistrationUrl", deRegistrationUrl)
    }


    /**
     * Emits the stored params once, or fails with NoDataError when nothing is stored or it belongs
     * to another store.
     */
    override fun getPushRegistrationParams(store: IStoreRepository.UserStoreInput): Observable2<PushRegistrationParams> {
        val logger = AppLogger.instance
        logger.logError(TAG, "Getting push registration params")


        // The secure customer id gates everything: if it is null no object is built even when
        // other keys exist. Argument order must match the PushRegistrationParams constructor; only
        // the deregistration endpoint is URL-decoded, and the registered flag defaults to false.
        val pushParams = sharedPref.getSecureString("sharedPrefCustomerId", null)?.let {
            PushRegistrationParams(
                sharedPref.getSecureString("sharedPrefPushDeviceId", null),
                sharedPref.getSecureString("sharedPrefUserId", null),
                sharedPref.getSecureString("sharedPrefRegistrationUrl", null),
                decode(sharedPref.getSecureString("sharedPrefDeRegistrationUrl", null)),
                sharedPref.getSecureString("sharedPrefCustomerId", null),
                sharedPref.getString("sharedPrefStoreInstanceId", null),
                sharedPref.getString("sharedPrefStoreGuid", null),
                sharedPref.getString("sharedPrefStoreId", null),
                sharedPref.getBoolean("sharedPrefDeviceRegistered", false)
            )
        }

        return when {
            pushParams  == null     -> Observable2.error(NoDataError())

            // sanity check if stored store is still selected
            store.store.storeId != pushParams.storeId -> run {
                logger.logWarning(TAG, "PushPushRegistrationParams are saved for different store")
                removePushRegistrationParams(true)
                Observable2.error(NoDataError())
            }

            else->{
                Observable2.just(pushParams)
            }
        }
    }

    /**
     * Writes only store and endpoint data; the push device id and registered flag are left to
     * registerDevice, so the flag keeps whatever value it had before.
     */
    override fun savePushRegistrationParams(params: PushRegistrationParams) {
        val logger = AppLogger.instance
        logger.logError(TAG, "Saving push registration params")
        sharedPref.setSecureString("sharedPrefCustomerId", params.customerId)
        sharedPref.setSecureString("sharedPrefUserId", params.userId)
        sharedPref.setSecureString("sharedPrefRegistrationUrl", params.deviceRegistrationEndpoint)
        sharedPref.setSecureString("sharedPrefDeRegistrationUrl", params.deviceDeRegistrationEndpoint)
        sharedPref.putString("sharedPrefStoreInstanceId", params.storeInstanceId)
        sharedPref.putString("sharedPrefStoreGuid", params.storeGuid)
        sharedPref.putString("sharedPrefStoreId", params.storeId)
    }

    /**
     * Records a registration locally with no network call: the device id is stored only when
     * non-empty, so an empty id keeps the previous one, while the registered flag and the status
     * "200" are always written.
     */
    override fun registerDevice(params: PushRegistrationParams): Observable2<PushRegistrationResult> {
        val logger = AppLogger.instance
        logger.logError(TAG, "Registering device")
        if (params.deviceRegistrationId.isNullOrEmpty()){
            logger.logError(TAG, "device registered, but no id, hence not updating")
        }
        else{
            logger.logError(TAG, "device registered, id obtained, updating")
            sharedPref.setSecureString("sharedPrefPushDeviceId", params.deviceRegistrationId)
        }
        sharedPref.putBoolean("sharedPrefDeviceRegistered", true)
        sharedPref.putString("sharedPrefDeviceDeRegistrationStatus", "200")
        // A null id throws NullPointerException here, after the flags above are already saved; an
        // empty id is returned as is.
        return Observable2.just(PushRegistrationResult(params.deviceRegistrationId!!))
    }

    /**
     * Clears the seven store and endpoint keys; passing true also clears the device id, registered
     * flag and deregistration status, as the store-mismatch path does.
     */
    override fun removePushRegistrationParams(removeDeviceRegistrationParams: Boolean) {
        val logger = AppLogger.instance
        logger.logError(TAG, "Removing push registration params")
        // remove saved params
        sharedPref.remove("sharedPrefCustomerId")
        sharedPref.remove("sharedPrefUserId")
        sharedPref.remove("sharedPrefRegistrationUrl")
        sharedPref.remove("sharedPrefDeRegistrationUrl")
        sharedPref.remove("sharedPrefStoreInstanceId")
        sharedPref.remove("sharedPrefStoreGuid")
        sharedPref.remove("sharedPrefStoreId")
        if (removeDeviceRegistrationParams) {
            sharedPref.remove("sharedPrefPushDeviceId")
            sharedPref.remove("sharedPrefDeviceRegistered")
            sharedPref.remove("sharedPrefDeviceDeRegistrationStatus")
        }
    }

    /**
     * Marks the device as unregistered but keeps customer, store and endpoint data, so
     * getPushRegistrationParams still returns params afterwards, now with registered false.
     */
    override fun unregisterDevice(params: PushRegistrationParams, status: String?): Observable2<String> {
        AppLogger.instance.logError(TAG, "Unregistering device")
        sharedPref.putString("sharedPrefPushDeviceId", null)
        sharedPref.putBoolean("sharedPrefDeviceRegistered", false)


        // The caller's status is stored as given, null included; the method always emits one empty
        // string.
        sharedPref.putString("sharedPrefDeviceDeRegistrationStatus", status)
        return Observable2.just("")
    }
}
