/*
 * Turns the restriction bundle's "appSettings" array into a ConfigurationRecord and tracks a hash
 * of the parsed settings. readConfigurationRecord passes the bundle through parseRestrictions,
 * readAppSettings, buildSettingsList and parsePreferences. ManagedConfigManager.lastUrl holds the
 * latest computed hash, and saveMdmHash persists it under "mdmAppSettingsHash" in default shared
 * preferences. hasHashChanged compares the stored value, which reads as "" when unset, with
 * lastUrl, so parsing must run first for either to reflect current settings. Parsing also sets
 * ManagedConfigManager.screenshotRestricted.
 */
package app.talmeren

import android.content.RestrictionsManager
import android.os.Bundle
import android.os.Parcelable
import android.util.Base64
import androidx.preference.PreferenceManager
import app.analytics.AnalyticsTracker
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.HashUtil
import com.pelvaro.client.Receiver.util.autoconfig.external.LogcatLogger
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord
import com.pelvaro.client.Receiver.util.autoconfig.payload.PreferenceMetaData
import com.pelvaro.client.Receiver.util.autoconfig.payload.Setting
import com.pelvaro.client.Receiver.util.autoconfig.payload.SettingDeserializer
import com.pelvaro.client.Receiver.util.autoconfig.payload.Settings
import com.pelvaro.client.Receiver.util.autoconfig.payload.Workspace
import com.pelvaro.client.Receiver.util.autoconfig.utils.DefaultUriProcessor
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import java.io.UnsupportedEncodingException
import java.security.NoSuchAlgorithmException

/**
 * MDM configuration helper - utility functions for reading MDM app settings and keeping track of their hash.
 */

fun ManagedConfigManager.hasHashChanged(): Boolean { return PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getInstance()).getString("mdmAppSettingsHash", "") != ManagedConfigManager.lastUrl }

/**
 * A null lastUrl, meaning no parse yet or a failed hash, leaves the stored hash as it was.
 */
fun ManagedConfigManager.saveMdmHash()
{
    if (lastUrl != null)
    {
        PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getInstance()).edit().putString("mdmAppSettingsHash", lastUrl).apply()
    }
}

/**
 * Removes both the stored and the in-memory hash, so hasMdmSettings turns false and the next parse
 * sets a fresh value.
 */
fun ManagedConfigManager.clearMdmHash()
{
    PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getInstance()).edit().remove("mdmAppSettingsHash").apply()
    lastUrl = null
}

fun hasMdmSettings(): Boolean { return !PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getInstance()).getString("mdmAppSettingsHash", "").isNullOrEmpty() }

/**
 * A null bundle returns null before parsing, so lastUrl and screenshotRestricted keep their
 * previous values.
 */
fun RestrictionsManager.readConfigurationRecord(
    storeUrl: String
): ConfigurationRecord? { val restrictions = applicationRestrictions
    return if (restrictions != null) {
        parseRestrictions(storeUrl, restrictions)
    } else {
        AppLogger.verbose("GACSAppSettingsMDM", "MDMGACSFLOW:: Applications restrictions is null, returning null")
        null
    }
}

private fun parseRestrictions(
    storeUrl: String,
    restrictions: Bundle
): ConfigurationRecord { AppLogger.verbose("GACSAppSettingsMDM", "MDMGACSFLOW:: Parsing started for app settings")
    val workspace = Workspace()
    val settings = Settings()
    val androidSettings = readAppSettings(restrictions)
    settings.setAndroidSettings(androidSettings)
    // The processed store URL, built with "https" and 443 passed to the processor, becomes the
    // record's Url name.
    val processedUrl = DefaultUriProcessor(LogcatLogger()).process(storeUrl, "https", 443) { url: String ->
        var processedUrl = url
        val bytes = processedUrl.toByteArray(Charsets.UTF_8)
        var encodedData = Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.URL_SAFE)
        processedUrl
    }
    val url = ConfigurationRecord.Url()
    url.name = processedUrl
    workspace.setSetting(settings)
    workspace.setUseForAppconfig(true)
    val record = ConfigurationRecord()
    record.workspace = workspace
    record.url = url
    // buildSettingsList always yields exactly one Setting, so this is true whenever the
    // "appSettings" key exists, even if every entry was skipped. It is false only when the key is
    // absent.
    ManagedConfigManager.screenshotRestricted = !androidSettings.isEmpty()
    AppLogger.verbose( "GACSAppSettingsMDM", "MDMGACSFLOW:: Parsing completed for app settings, size of app settings : " + androidSettings.size )
    return record
}

/**
 * When the key is absent, buildSettingsList does not run, so lastUrl keeps the hash from any
 * earlier parse.
 */
private fun readAppSettings(restrictions: Bundle): List<Setting> { val appSettings = restrictions.getParcelableArray("appSettings")
    return if (appSettings != null) {
        buildSettingsList(appSettings)
    } else {
        AppLogger.traceInfo2( "GACSAppSettingsMDM", "MDM_Gacs_settings", "MDMGACSFLOW:: Restrictions bundle do not have app settings as a key" )
        emptyList()
    }
}

/**
 * Puts every preference into a single Setting with an empty category. The hash is taken over the
 * string form of the list, so what it detects depends on what Setting.toString includes.
 */
private fun buildSettingsList(appSettings: Array<Parcelable>?): List<Setting>
{ val addList: MutableList<Setting> = ArrayList()
    val setting = Setting()
    // Read all settings to get list of preferences
    setting.setCategory("")
    var preferenceMetaDataList = if (appSettings != null) parsePreferences(appSettings) else null
    // readAppSettings passes a non-null array, so on that path the list here is never null.
    setting.preferences = preferenceMetaDataList!!
    addList.add(setting)
    // Calculate hash of the lists
    val hash = computeHash(addList.toString())
    AppLogger.verbose("GACSAppSettingsMDM", "MDMGACSFLOW:: Hash of the app settings $hash")
    // Remember the hash of the current settings
    ManagedConfigManager.lastUrl = hash
    return addList
}

/**
 * Each entry is cast to Bundle, which throws ClassCastException for any other type. The analytics
 * count covers all raw entries, including entries skipped below.
 */
private fun parsePreferences(appSettings: Array<Parcelable>): MutableList<PreferenceMetaData>
{
    val items = JsonArray()
    AppLogger.verbose("GACSAppSettingsMDM", "MDMGACSFLOW:: Number of settings came from mdm: " + appSettings.size)
    AnalyticsTracker.getInstance().trackEvent("MDM_Gacs_App_Settings", Integer.toString(appSettings.size))
    for (appSetting in appSettings)
    {
        val data = appSetting as Bundle
        val key = data.getString("name")
        val `val` = data.getString("value")
        // An absent userOverride key defaults to true.
        val userOverride = if (data.containsKey("userOverride")) { data.getBoolean("userOverride") } else true
        // An entry missing a name or value, or with either empty, is dropped silently.
        if (key.isNullOrEmpty() || `val`.isNullOrEmpty()) { continue }
        val item = JsonObject()
        item.addProperty("name", key)
        // Values are parsed as JSON first, so "true" becomes a boolean and "42" a number. Text
        // that is not a single JSON value falls back to a plain string.
        try { item.add("value", JsonParser.parseString(`val`))
        } catch (ignored: JsonParseException) { item.addProperty("value", `val`) }
        item.addProperty("userOverride", userOverride)
        items.add(item)
    }
    return SettingDeserializer().parse(items)
}

/**
 * Only the two checked hashing exceptions are caught; they are logged and give null, and any other
 * exception propagates.
 */
private fun computeHash(text: String): String? { var hash: String? = null
    try { hash = HashUtil.hash(text)
        AppLogger.verbose("GACSAppSettingsMDM", "MDMGACSFLOW:: Hash calculated successfully $hash") }
    catch (e: NoSuchAlgorithmException) { AppLogger.info("GACSAppSettingsMDM", AppLogger.stackTraceOf(e)) }
    catch (e: UnsupportedEncodingException) { AppLogger.info("GACSAppSettingsMDM", AppLogger.stackTraceOf(e)) }
    return hash
}
