package com.pelvaro.common.uihdx.util

import android.content.Context
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.pelvaro.Receiver_Classic.BuildConfig
import com.pelvaro.cas.Data
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import timezone.TimeZoneCountries
import java.util.Locale
import java.util.TimeZone

class Utils {
    companion object {
        /**
         * Compared to the build flavor ignoring case, so "INTERNALNORMAL64" also matches.
         */
        private const val internalMode = "internalNormal64"

        /**
         * Adds the geo info, as a JSON string under the "geo" key, to the given map or to a new one.
         *
         * @return MutableMap - Map containing the geo info
         */
        fun addGeoInfoToMap(context: Context, map: MutableMap<String, Any>?): MutableMap<String, Any> {
            // The geo info goes in as a JSON string, unlike addGeoInfoToJson, which nests it as an
            // object.
            val geoJson = JSONObject(
                getGeoInfo(context)
            ).toString()
            // A given map is filled and returned as the same instance, so the caller's map changes
            // too.
            val newMap: MutableMap<String, Any> = map ?: mutableMapOf()
            newMap["geo"] = geoJson
            return newMap
        }

        fun addGeoInfoToJson(context: Context, jsonObject: JSONObject?): JSONObject {
            val geoJson =
                JSONObject(
                    getGeoInfo(context)
                )

            // A given object is changed in place and returned, and any existing "geo" entry is
            // replaced.
            val newJsonObject: JSONObject = jsonObject ?: JSONObject()
            newJsonObject.put("geo", geoJson)
            return newJsonObject
        }

        fun convertPayloadToJson(payload: HashMap<String, Data>): String {
            val gson = GsonBuilder()
                .registerTypeAdapter(Data::class.java, CasPayloadSerializer())
                .create()
            return gson.toJson(payload)
        }

        fun convertJsonStringToPayload(jsonString: String): HashMap<String, Data> {
            // The adapter is registered for the whole map type, so fromJson must be called with
            // this same type for it to apply.
            val gson = GsonBuilder()
                .registerTypeAdapter(object : TypeToken<HashMap<String, Data>>() {}.type, CasPayloadDeserializer())
                .create()

            val type = object : TypeToken<HashMap<String, Data>>() {}.type
            return gson.fromJson(jsonString, type)
        }

        /**
         * Retrieves the country code from SIM card -> Network Operator -> Locale -> Time zone.
         *
         * @return String - Country code, or null if none is found
         */
        fun getCountryCode(context: Context): String? {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var countryCode = getSimCountry(telephonyManager)
            if (countryCode != null) {
                // SIM and network ISO codes are uppercased, e.g. "us" becomes "US". The locale
                // country below is returned as it stands.
                return countryCode.uppercase(Locale.ROOT)
            }
            countryCode = getNetworkCountry(telephonyManager)
            if (countryCode != null) {
                return countryCode.uppercase(Locale.ROOT)
            }
            countryCode = Locale.getDefault().country
            // Empty when the default locale has no region, e.g. plain "en".
            if (countryCode.isNotEmpty()) {
                return countryCode
            }
            val timeZoneId = TimeZone.getDefault().id
            val country = TimeZoneCountries.countryForZone(timeZoneId)
            // Last resort. This is null when the zone maps to no country.
            return country?.name
        }

        /**
         * Returns the SIM Country. If it is not available, returns null
         *
         */
        fun getSimCountry(telephonyManager: TelephonyManager?): String? {
            if (telephonyManager != null) {
                val sim = telephonyManager.simCountryIso
                if (!TextUtils.isEmpty(sim)) {
                    return sim
                }
            }
            return null
        }

        /**
         * Attempts to read the Network Country on GSM phones. If it is not available, returns null.
         *
         * @param telephonyManager Telephony Manager (May be null if not available).
         */
        fun getNetworkCountry(telephonyManager: TelephonyManager?): String? {
            // Only GSM phones are asked for the network country. Other phone types fall through to
            // the locale.
            if (telephonyManager != null && telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                val network: String = telephonyManager.networkCountryIso
                if (!TextUtils.isEmpty(network)) {
                    return network
                }
            }
            return null
        }

        fun getLanguageTag(locale: Locale = Locale.getDefault()): String {
            return locale.toLanguageTag()
        }

        /**
         * Get the ID of the device's default time zone.
         */
        fun getTimeZoneId(): String {
            val timezone = TimeZone.getDefault()
            return timezone.id
        }

        /**
         * @return String - Flavor value
         */
        fun getFlavor(): String {
            // FLAVOR is read by reflection as a static field, hence the null receiver. It throws
            // if the field is absent.
            return BuildConfig::class.java.getField("FLAVOR")[null] as String
        }

        fun getGeoInfo(context: Context): Map<String, Any?> {
            val countryCode = getCountryCode(context)
            val timeZone = getTimeZoneId()
            val languageTag = getLanguageTag()

            return mapOf(
                "countryCode" to countryCode,
                "timezone" to timeZone,
                "locale" to languageTag
            )
        }

        fun isInternalFlavor(): Boolean {
            return getFlavor().equals(internalMode, true)
        }

        /**
         * Internal builds retry UDT connects at the long fixed delay instead of the CGP connect interval.
         */
        fun useLongUdtRetryDelay(): Boolean = isInternalFlavor()
    }
}
