package com.pelvaro.client.Receiver.util.autoconfig

import android.preference.PreferenceManager
import android.util.Base64
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.keystore.AndroidKeystoreCipher
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.ReceiverUtils
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean

private const val TAG = "WorkspaceNonUISettings"

/**
 * Cached result of isConfigStorePresent; stays false until that function has run and found a
 * match.
 */
private val isConfigStorePresentVal: AtomicBoolean = AtomicBoolean(false)

/**
 * Checks whether any saved store matches one of the stored config URIs
 */
fun isConfigStorePresent() {
    // No saved stores means nothing can match, so the flag is cleared rather than left from an
    // earlier run.
    val savedStoreList = StoreRepositoryImpl.getInstance().storeWrappers
    if (savedStoreList == null || savedStoreList.size == 0) {
        isConfigStorePresentVal.set(false)
        return
    }
    val configStoreList = StoreRepositoryImpl.getInstance().allConfigUris
    if (configStoreList == null || configStoreList.isEmpty()) {
        isConfigStorePresentVal.set(false)
        return
    }
    val saveList = ArrayList<URI>()
    for (store in savedStoreList) {
        // Saved store URLs are converted to the config-service form so they compare equal to
        // entries in allConfigUris.
        val uri = ReceiverUtils.toHttpsOrigin(store.store.getUrl().toString())
        saveList.add(uri)
    }
    // If the config store list contains a saved store URI, a config store is present
    isConfigStorePresentVal.set(saveList.stream().anyMatch { configStoreList.contains(it) });
}

/**
* Loads nonUI settings for config store
*/
fun loadNonUISettingsForConfigStore() {
    // Cleared first so a key removed from preferences does not keep its value from a previous
    // load.
    WorkspaceNonUISettings.currentNonUISettingsMap.clear()
    val nonUISettingsKeys = setOf(
        "genericUsbRedirection",
        "allowJailBrokenDevices",
        "enableAntiScreenCaptureForAuth",
        "enableAntiKeyLoggingForAuth",
        //please add here if there are any new key which needs to set value from configstore
        "settings_auth_web_browser"
    )
    // Only keys that have a default and are in the allowed set are read; a key with no stored
    // value is left out of the map.
    for (key in WorkspaceNonUISettings.defaultValForNonUISettingsMap.keys) {
        if (nonUISettingsKeys.contains(key)) {
            val value = getConfigStoreSetting(key)
            if (value != null) {
                WorkspaceNonUISettings.currentNonUISettingsMap[key] = value
            }
        }
    }
}

private fun getConfigStoreSetting(key: String): String? {
    try {
        val context = CitrixApplication.getAppContext()
        val defaultPref = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing key returns null so the caller skips it, unlike an unreadable value, which
        // becomes "false".
        if (!defaultPref.contains(key)) return null
        val value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)
            ?: return null
        // Stored values are Base64 text of keystore-encrypted bytes; decoding or decryption
        // failure falls to the catch below.
        val decodedValue = Base64.decode(value, Base64.NO_WRAP)
        val decryptedValue =
            AndroidKeystoreCipher.getInstance().decrypt(decodedValue)
                .toString(Charsets.UTF_8)
        // Any decrypted value other than true/false, in any case, is treated as "false".
        if (!decryptedValue.equals("true", ignoreCase = true)
            && !decryptedValue.equals(
                "false",
                ignoreCase = true
            )
        ) {
            //if the value contains something else than true or false, return false
            AppLogger
                .info(TAG, "$key setting has been tampered with")
            return "false"
        }
        return decryptedValue
    } catch (e: Exception) {
        AppLogger
            .info(TAG, "$key setting has been tampered with")
    }
    // Reached only after an exception; a value that cannot be decoded or decrypted reads as
    // "false".
    return "false"
}

/**
 * Reads the flag set by isConfigStorePresent; it does not recompute it.
 */
fun shdApplyConfigStorePolicies(): Boolean {
    return isConfigStorePresentVal.get()
}

/**
 * The settings that the config store gives beside the UI: their defaults, and the values loaded by
 * loadNonUISettingsForConfigStore.
 */
class WorkspaceNonUISettings {
    companion object {
        @JvmStatic
        val defaultValForNonUISettingsMap: HashMap<String, String> = hashMapOf(
            "allowJailBrokenDevices" to "true",
            "enableAntiKeyLoggingForAuth" to "false",
            "enableAntiScreenCaptureForAuth" to "false",
            "genericUsbRedirection" to "false",
            "settings_auth_web_browser" to "false"
        )

        @JvmStatic
        val currentNonUISettingsMap: HashMap<String, String> = HashMap()

        @JvmStatic
        val authWebBrowserType: String?
            get() = currentNonUISettingsMap["settings_auth_web_browser"]
    }
}
