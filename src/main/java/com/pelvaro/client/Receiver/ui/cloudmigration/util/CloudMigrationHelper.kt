/*
 * Keeps the Receiver's cloud-migration state and checks. Boolean flags, a config store URL and a
 * skip count live in the injected shared preferences, while the migration URL and the store's
 * valid-until value come from the autoconfig database through Registry. The matching store is the
 * first store wrapper whose user input equals the saved config store URL. Its id gates the expiry
 * check, and the store itself is handed to StoreListActivity when the expiry alert's button is
 * pressed. showStoreExpiryDialog runs that check from a main-dispatcher coroutine and shows the
 * alert only when the check passes.
 */
package com.pelvaro.client.Receiver.ui.cloudmigration.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import app.factory.ServiceFactory2
import resources.ResourceIds

import com.pelvaro.client.Receiver.common.AppPreferences
import com.pelvaro.client.Receiver.common.NoDataError
import com.pelvaro.client.Receiver.ui.activities.StoreListActivity
import com.pelvaro.client.Receiver.ui.cloudmigration.CloudMigrationConstants
import com.pelvaro.client.Receiver.util.SettingsStore
import com.pelvaro.client.Receiver.util.autoconfig.model.AutoConfigDbHelper
import com.pelvaro.client.Receiver.util.autoconfig.model.Registry

import flags.FeatureFlags

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import io.reactivex.Single
import io.reactivex.SingleEmitter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named

/**
 * Utility class to perform checks in cloud migration scenarios
 */
class CloudMigrationHelper : KoinComponent {
    /**
     * Resolved by Koin under the "defaultSharedPreference" qualifier. All the flag, URL and count
     * getters and setters below read and write this one store.
     */
    protected val appPreferences: AppPreferences by inject(named("defaultSharedPreference"))

    /**
     * Checks if we have a migration url in autoconfig db
     * Emits sucess if it is non empty
     * Emits no data error if it is empty
     */
    private fun emitMigrationStoreUrl(context: Context, emitter: SingleEmitter<CharSequence>) {
        // Reads a fresh registry on each call, on whatever thread subscribes to the Single,
        // because Single.create runs its lambda at subscription time.
        val autoConfig = Registry.load(AutoConfigDbHelper(context))
        val migrationUrl = autoConfig.migrationUrl
        // Both null and "" produce NoDataError, so subscribers never receive an empty success.
        if (migrationUrl.isNullOrEmpty())
            emitter.onError(NoDataError())
        else emitter.onSuccess(migrationUrl)
    }

    private fun openStoreListAndFinish(activity: Activity, helper: CloudMigrationHelper, dialog: DialogInterface, which: Int) {
        val intent = Intent(activity, StoreListActivity::class.java)
        val extras = Bundle()
        // matchingStore is recomputed from the repository when the button is clicked, not when the
        // dialog is built.
        extras.putBinder(CloudMigrationConstants.getOnPremStoreBeanKey(), helper.matchingStore)
        // Tells the store list screen that the on-premises store is expired.
        extras.putBoolean(CloudMigrationConstants.getOnPremStoreExpiredKey(), true)
        intent.putExtras(extras)
        activity.startActivity(intent)
        // Finishing after starting the store list removes the current activity from the back
        // stack.
        activity.finish()
    }

    /**
     * Clears the URL by saving "" instead of deleting it. emitMigrationStoreUrl then reports
     * NoDataError. The Job comes from a new IO scope that is not tied to any lifecycle, so callers
     * can join or cancel it.
     */
    fun removeMigrationUrlFromDB(context: Context): Job = CoroutineScope(Dispatchers.IO).launch {
        AutoConfigDbHelper(context).let {
            val autoConfig = Registry.load(it)
            autoConfig.setMigrationUrl("")
            autoConfig.save(it)
        }
    }

    /**
     * Uses a linear scan in which the first matching wrapper wins. Returns "" for a null or empty
     * list or when nothing matches. configStoreUrl is "" when unset, so a wrapper whose userInput
     * is "" matches in that case.
     */
    val matchingStoreId: String
        get() {
            val storeRepository = ServiceFactory2.createStoreRepository()
            val storeList = storeRepository.getStoreWrappers()
            if (!storeList.isNullOrEmpty()) {
                for (storeDisplayObject in storeList) {
                    if (storeDisplayObject?.userInput.equals(configStoreUrl)) {
                        return storeDisplayObject.store.storeId
                    }
                }
            }
            return ""
        }

    /**
     * The database is read once for each subscription, and not when this method is called.
     */
    fun createMigrationUrlSingle(context: Context): Single<CharSequence> {
        return Single.create { emitter: SingleEmitter<CharSequence> -> emitMigrationStoreUrl(context, emitter) }
    }

    /**
     * The elvis operator keeps the result non-null even if getString returns null.
     */
    val configStoreUrl: String
        get() = appPreferences.getString(CloudMigrationConstants.getConfigStoreUrlKey(), "") ?: ""

    /**
     * Falls back to the retry limit when no count was ever stored.
     */
    val storeCount: Int
        get() = appPreferences.getInt(CloudMigrationConstants.getSkipCountKey(), CloudMigrationConstants.getRetryLimit())
    /**
     * Returns the raw stored text. shouldShowStoreExpiryDialog parses it as epoch milliseconds.
     */
    suspend fun getStoreValid(context: Context): String? {
        return withContext(Dispatchers.IO) {
            val autoConfig = Registry.load(AutoConfigDbHelper(context))
            autoConfig.storeFrontValidUntil
        }
    }

    val matchingStore: SettingsStore?
        get() {
            // Returns null whenever the repository has no wrapper for matchingStoreId.
            val userInput = ServiceFactory2.createStoreRepository().getStoreWrapper(matchingStoreId) ?: return null
            return SettingsStore(userInput)
        }

    fun getCloudFlag(): Boolean {
        return appPreferences.getBoolean(CloudMigrationConstants.getMigratedKey(), false)
    }

    fun hasCloudStore(): Boolean {
        val storeDisplayObjects = ServiceFactory2.createStoreRepository().getStoreWrappers()
        // Returns true at the first cloud store, and false for an empty list.
        for (i in storeDisplayObjects.indices) {
            if (storeDisplayObjects[i].store.isCloudStore) return true
        }
        return false
    }

    fun getMigrationFlag(): Boolean {
        return appPreferences.getBoolean(CloudMigrationConstants.getCloudPreferenceKey(), false)
    }

    fun getExpiryFlag(): Boolean {
        return appPreferences.getBoolean(CloudMigrationConstants.getCurrentStoreCloudKey(), false)
    }

    fun isOnPremConfigUrl(onPremConfigUrl: String): Boolean {
        // Empty input is false even when the saved URL is also empty, unlike the matching in
        // matchingStoreId.
        if (TextUtils.isEmpty(onPremConfigUrl)) return false
        return if (onPremConfigUrl == configStoreUrl) {
            true
        } else false
    }

    fun setMigrationFlag(value: Boolean) {
        appPreferences.putBoolean(CloudMigrationConstants.getCloudPreferenceKey(), value)
    }

    fun setExpiryFlag(value: Boolean) {
        appPreferences.putBoolean(CloudMigrationConstants.getCurrentStoreCloudKey(), value)
    }

    fun setCloudFlag(value: Boolean) {
        appPreferences.putBoolean(CloudMigrationConstants.getMigratedKey(), value)
    }

    fun setConfigStoreUrl(configStoreUrl: String) {
        appPreferences.putString(CloudMigrationConstants.getConfigStoreUrlKey(), configStoreUrl)
    }

    fun setStoreCount(count: Int) {
        appPreferences.putInt(CloudMigrationConstants.getSkipCountKey(), count)
    }

    suspend fun shouldShowStoreExpiryDialog(context: Context, storeId: String?): Boolean {
        // The !! throws if the flag lookup yields null.
        if (FeatureFlags.getInstance().isFeatureEnabled(ResourceIds.STORE_EXPIRY_DIALOG, storeId)!!) {
            if (matchingStoreId.isNotEmpty()) {
                val onPremStoreValidUntil = getStoreValid(context)
                if (!TextUtils.isEmpty(onPremStoreValidUntil)) {
                    // toLong throws NumberFormatException for text that is not numeric.
                    val storeExpiryDate = Date(onPremStoreValidUntil!!.toLong())
                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    sdf.timeZone = TimeZone.getTimeZone("Etc/UTC")

                    // Both days are formatted as zero-padded yyyy-MM-dd in UTC, so string order
                    // equals day order. Equal strings compare to 0, so the result is true on the
                    // expiry day itself and every later day, and false on earlier days.
                    val date = sdf.format(storeExpiryDate)
                    val today = sdf.format(Date())
                    return today.compareTo(date) >= 0
                }
            }
        }
        return false
    }

    fun showStoreExpiryAlert(activity: Activity, title: String, msg: String, buttonTxt: String) {
        // Not cancelable, so the only way out is the button, which opens the store list and
        // finishes this activity.
        AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(false).setPositiveButton(buttonTxt) { dialog, which ->
            openStoreListAndFinish(activity, this, dialog, which)
        }.show()
    }

    fun showStoreExpiryDialog(activity: Activity, title: String, msg: String, buttonTxt: String, storeId: String?) {
        // The scope is on Main, so the alert is built on the UI thread. Only getStoreValid
        // switches to IO. The scope is not bound to the activity's lifecycle.
        CoroutineScope(Dispatchers.Main).launch {
            if (shouldShowStoreExpiryDialog(activity, storeId)) {
                showStoreExpiryAlert(activity, title, msg, buttonTxt)
            }
        }
    }

}
