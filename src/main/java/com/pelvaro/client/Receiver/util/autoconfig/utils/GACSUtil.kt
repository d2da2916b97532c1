/*
 * Gates a configuration-download flow behind the resIdGacsV2 feature flag and records whether that
 * flow has started in the default shared preferences. On upgrade, initGacsV2InCaseOfUpgrade reads
 * a saved user input and cancels periodic configuration. When that input matches a saved store, it
 * schedules a one-time and a periodic download for it, clears the input and sets the started flag
 * that isGACSV2AlreadyStarted reads. The private constructor leaves the companion INSTANCE as the
 * shared object.
 */
package com.pelvaro.client.Receiver.util.autoconfig.utils

import resources.ResourceIds

import androidx.preference.PreferenceManager

import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.AppPreferences
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationWorker

import flags.FeatureFlags

import android.text.TextUtils

import org.json.JSONException
import org.json.JSONObject

class GACSUtil private constructor() {

    @JvmField
    val TAG = "GACSV2"
    /**
     * Matches by exact string equality against each saved store's userInput, and returns false
     * when no stores are saved. The log shows only the first saved input.
     */
    fun isConfigStoreInStoreList(configUserinput: String): Boolean {
        val storeRepository = StoreRepositoryImpl.getInstance()
        val savedStoreslist = storeRepository.storeWrappers
        val userInputList = savedStoreslist.map { it.userInput }
        AppLogger.verbose(TAG, "StoreRepository userInputs = " + userInputList.firstOrNull() + " configUserinput = " + configUserinput)
        return userInputList.contains(configUserinput)
    }

    //gets jwt from json response by parsing
    @Throws(JSONException::class)
    fun getJWTTokenFromResponse(responseString: String): String {
        val obj = JSONObject(responseString)
        // Throws JSONException when the response is not a JSON object or lacks this key.
        val jwt = obj.getString("JWTResponseWithSignature")
        return jwt!!
    }

    fun isGACSV2FeatureEnabled(): Boolean {
        val featureFlagEnabled = FeatureFlags.getInstance().isEnabled(ResourceIds.resIdGacsV2)
        AppLogger.warn(TAG, "GACSV2 LD = $featureFlagEnabled")
        return featureFlagEnabled
    }

    fun initGacsV2InCaseOfUpgrade(featureFlagManager: FeatureFlags, preferenceHelper: AppPreferences) {
        val preferencesObj = preferenceHelper
        val input = preferencesObj.getString("registyUserInputforUpdateGacs", "")
        AppLogger.verbose(TAG, "registry.getInput() =" + input)
        AppLogger.verbose(TAG, "feature flag = " +  featureFlagManager.isEnabled(ResourceIds.resIdGacsV2))
        // Nothing is cancelled or scheduled unless the saved input is non-empty and the flag is
        // enabled.
        if (input!!.isNotEmpty() && featureFlagManager.isEnabled(ResourceIds.resIdGacsV2)) {
            ConfigurationWorker.cancelPeriodicConfiguration()
            // If the input matches no saved store, periodic configuration stays cancelled and the
            // input is kept, so the next call tries again.
            if (!TextUtils.isEmpty(input) && isConfigStoreInStoreList(input)) {
                ConfigurationWorker.scheduleOneTimeEndpointAndConfigDownload(input)
                ConfigurationWorker.schedulePeriodicConfiguration(input)
                // Clearing the saved input makes later calls do nothing until a new input is
                // stored.
                preferencesObj.putString("registyUserInputforUpdateGacs", "")
                setGACSV2FlowPreference(true)
            }
        }
    }

    fun isGACSV2AlreadyStarted(): Boolean {
        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getAppContext())
        return sharedPreferences.getBoolean("gacsV2FlowStarted", false)
    }

    fun setGACSV2FlowPreference(enabled: Boolean) {
        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getAppContext())
        val editor = sharedPreferences.edit()
        editor.putBoolean("gacsV2FlowStarted", enabled)
        // apply() writes to disk in the background, but the new value is visible at once to
        // isGACSV2AlreadyStarted.
        editor.apply()
    }

	companion object {
		var INSTANCE = GACSUtil()
	}
}
