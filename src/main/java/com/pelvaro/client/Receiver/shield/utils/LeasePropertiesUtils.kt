/*
 * Answers per-store lease and telemetry settings by reading a JSON document that KeyValueStorage
 * holds under the store id; one shared instance is created on first access. Every getter reads and
 * parses that document again, so changes in storage show up on the next call without any refresh.
 * Boolean and integer settings come from the document's properties object through
 * parseLeaseProperties. The two sync frequencies are found in its policies array by service name.
 * A missing document, or a JSONException while reading it, falls back to fixed defaults.
 */
package com.pelvaro.client.Receiver.shield.utils

import app.cache.LaunchProperties
import com.pelvaro.client.Receiver.repository.storage.KeyValueStorage
import com.pelvaro.client.Receiver.util.AppLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.KoinComponent

class LeasePropertiesUtils : KoinComponent {
    companion object {
        // Singleton instance of LeasePropertiesUtils, initialized lazily and threadsafe
        @JvmStatic
        val instance: LeasePropertiesUtils
            get() = LeasePropertiesUtilsHolder.instance
    }

    private object LeasePropertiesUtilsHolder {
        val instance = LeasePropertiesUtils()
    }

    private val logTag = "Shield:LeasePropertiesUtils"
    private val leasingServiceName = "leasingservice"
    private val leasingSyncServiceName = "leasingsyncservice"
    private val propertiesKey = "properties"
    private val policiesKey = "policies"
    private val serviceNameKey = "serviceName"
    private val policyKey = "policy"
    private val frequencyKey = "frequency"
    private val minimumInMinutesKey = "minimumInMinutes"
    private val bypassAuthForCachedResourcesKey = "bypassAuthForCachedResources"
    private val deleteResourceLeasesOnLogOffKey = "deleteResourceLeasesOnLogOff"
    private val resourceLeaseValidityPeriodInDaysKey = "resourceLeaseValidityPeriodInDays"
    private val resourceLeasingEnabledKey = "resourceLeasingEnabled"
    private val alwaysBypassAuthForCachedResourcesKey = "alwaysBypassAuthForCachedResources"
    private val telemetryHeadlessLaunchEnabledKey = "telemetryHeadlessLaunchEnabled"
    private val telemetryLaunchMinTimeIntervalMinsKey = "telemetryLaunchMinTimeIntervalMins"
    private val telemetryLaunchShadowDelayMinsKey = "telemetryLaunchShadowDelayMins"
    /**
     * Returned whenever the store has no stored document or any JSONException occurs while parsing
     * it.
     */
    private val defaultProperties = LaunchProperties(
            false,
            true,
            0,
            false,
            false,
            false,
            0,
            0
    )

    /**
     * These are the values used for integer settings when a key is absent from an otherwise valid
     * properties object.
     */
    private var defaultLeaseValidityDays = 0
    private val defaultServerSyncFrequency = 6 * 60 // 6 hours in minutes --> 360 minutes
    private val defaultSyncServerSyncFrequency = 3 * 60 // 3 hours in minutes --> 180 minutes
    private var defaultTelemetryMinTimeInterval = 0
    private var defaultTelemetryShadowDelay = 0
    /**
     * KeyValueStorage is resolved from Koin's root scope only when a getter first touches storage,
     * not when the shared instance is created.
     */
    private val scope = getKoin().rootScope
    private val storageLazy: Lazy<KeyValueStorage> = lazy { scope.get() }
    private val storage by storageLazy

    /**
     * Fields are read into locals and combined only at the end. A JSONException anywhere, such as
     * a missing properties object or a value of the wrong type, therefore discards every parsed
     * field and returns the defaults whole.
     */
    private fun parseLeaseProperties(storeId: String): LaunchProperties {
        var properties = defaultProperties
        try {
            // A null value means nothing is cached for this store, and the defaults are returned.
            val cacheValue = storage.getValue(storeId)
            if (cacheValue != null) {
                val root = JSONObject(cacheValue)
                val property = root.getJSONObject(propertiesKey)

                // Parse resourceLeaseValidityPeriodInDays (Int)
                val resourceLeaseValidityPeriodInDays = if (property.has(resourceLeaseValidityPeriodInDaysKey)) property.getInt(
                    resourceLeaseValidityPeriodInDaysKey) else defaultLeaseValidityDays

                // Parse telemetryLaunchMinTimeIntervalMins (Int)
                val telemetryLaunchMinTimeIntervalMins = if (property.has(telemetryLaunchMinTimeIntervalMinsKey)) property.getInt(
                    telemetryLaunchMinTimeIntervalMinsKey) else defaultTelemetryMinTimeInterval


                // Parse telemetryLaunchShadowDelayMins (Int)
                val telemetryLaunchShadowDelayMins = if (property.has(telemetryLaunchShadowDelayMinsKey)) property.getInt(
                    telemetryLaunchShadowDelayMinsKey) else defaultTelemetryShadowDelay

                // Parse bypassAuthForCachedResources (Boolean)
                val bypassAuthForCachedResources = property.has(bypassAuthForCachedResourcesKey) && property.getBoolean(
                    bypassAuthForCachedResourcesKey)

                // Parse deleteResourceLeasesOnLogOff (Boolean)
                val deleteResourceLeasesOnLogOff = property.has(deleteResourceLeasesOnLogOffKey) && property.getBoolean(
                    deleteResourceLeasesOnLogOffKey)

                // Parse resourceLeasingEnabled (Boolean)
                val resourceLeasingEnabled = property.has(resourceLeasingEnabledKey) && property.getBoolean(resourceLeasingEnabledKey)

                // Parse alwaysBypassAuthForCachedResources (Boolean)
                val alwaysBypassAuthForCachedResources = property.has(alwaysBypassAuthForCachedResourcesKey) && property.getBoolean(
                    alwaysBypassAuthForCachedResourcesKey)

                // Parse telemetryHeadlessLaunchEnabled (Boolean)
                val telemetryHeadlessLaunchEnabled = property.has(telemetryHeadlessLaunchEnabledKey) && property.getBoolean(
                    telemetryHeadlessLaunchEnabledKey)

                // This is reached only after every field has parsed, so properties is either fully
                // read from the document or left entirely at the defaults.
                properties = LaunchProperties(
                        bypassAuthForCachedResources,
                        deleteResourceLeasesOnLogOff,
                        resourceLeaseValidityPeriodInDays,
                        resourceLeasingEnabled,
                        alwaysBypassAuthForCachedResources,
                        telemetryHeadlessLaunchEnabled,
                        telemetryLaunchShadowDelayMins,
                        telemetryLaunchMinTimeIntervalMins
                )
            }
        } catch (e: JSONException) {
            AppLogger.info(logTag, "Parser lease properties with JSONException")
        }
        return properties
    }

    /**
     * Each of these getters parses the full document again to read a single field.
     */
    fun isBypassAuthForCachedResources(storeId: String): Boolean {
        return parseLeaseProperties(storeId).isBypassAuthForCachedResources
    }

    fun isDeleteResourceLeasesOnLogOff(storeId: String): Boolean {
        return parseLeaseProperties(storeId).isDeleteResourceLeasesOnLogOff
    }

    fun isResourceLeasingEnabled(storeId: String): Boolean {
        return parseLeaseProperties(storeId).isResourceLeasingEnabled
    }

    /**
     * Every policy whose serviceName is leasingservice is visited, and the last match wins.
     * Example: a single entry {serviceName: leasingservice, policy: {frequency: {minimumInMinutes:
     * 60}}} returns 60. No document, or no matching entry, returns 360.
     */
    fun getLeaseServerSyncFrequency(storeId: String): Int {
        var frequency: Int? = null
        try {
            val cacheValue = storage.getValue(storeId)
            if (cacheValue != null) {
                val root = JSONObject(cacheValue)
                val policies = root.getJSONArray(policiesKey)
                for (i in 0 until policies.length()) {
                    val policy = policies.getJSONObject(i)
                    // getString throws for an entry without serviceName. A value found in an
                    // earlier entry is kept, because frequency is assigned before the exception
                    // leaves the loop.
                    if (policy.getString(serviceNameKey) == leasingServiceName) {
                        frequency = policy.getJSONObject(policyKey)
                                .getJSONObject(frequencyKey)
                                .getInt(minimumInMinutesKey)
                    }
                }
            }
        } catch (e: JSONException) {
            AppLogger.info(logTag, "Parser leaseServerSyncFrequency with JSONException")
        }
        return frequency ?: defaultServerSyncFrequency
    }

    /**
     * Performs the same search as getLeaseServerSyncFrequency but for leasingsyncservice, falling
     * back to 180 minutes.
     */
    fun getLeaseSyncServerSyncFrequency(storeId: String): Int {
        var frequency: Int? = null
        try {
            val cacheValue = storage.getValue(storeId)
            if (cacheValue != null) {
                val root = JSONObject(cacheValue)
                val policies = root.getJSONArray(policiesKey)
                for (i in 0 until policies.length()) {
                    val policy = policies.getJSONObject(i)
                    // As above, a later matching entry overrides an earlier one, and a policy
                    // missing frequency or minimumInMinutes throws and keeps any earlier match.
                    if (policy.getString(serviceNameKey) == leasingSyncServiceName) {
                        frequency = policy.getJSONObject(policyKey)
                                .getJSONObject(frequencyKey)
                                .getInt(minimumInMinutesKey)
                    }
                }
            }
        } catch (e: JSONException) {
            AppLogger.info(logTag, "Parser leaseSyncServerSyncFrequency with JSONException")
        }
        return frequency ?: defaultSyncServerSyncFrequency
    }

    fun isAlwaysBypassAuthForCachedResources(storeId: String): Boolean {
        return parseLeaseProperties(storeId).isAlwaysBypassAuthForCachedResources
    }

    fun isTelemetryHeadlessLaunchEnabled(storeId: String): Boolean {
        return parseLeaseProperties(storeId).isTelemetryHeadlessLaunchEnabled
    }

    fun getResourceLeaseValidityPeriodInDays(storeId: String): Int {
        return parseLeaseProperties(storeId).resourceLeaseValidityPeriodInDays
    }

    fun getTelemetryLaunchShadowDelayMins(storeId: String): Int {
        return parseLeaseProperties(storeId).telemetryLaunchShadowDelayMins
    }
}
