package com.pelvaro.devicetrust

import android.content.Context
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * On-device property collection for Citrix Device Trust Android.
 * Returns a flat map of property names to values.
 */
object Properties {

    private var context: Context? = null

    /** Stores the application context used by the collectors. */
    fun initialize(context: Context) {
        // Only the application context is kept, so the stored reference does not hold an activity
        // alive.
        this.context = context.applicationContext
    }

    /**
     * Build a property key.
     * Legacy mode replaces REMOTE_ with DEVICE_ prefix.
     * Otherwise the name is returned unchanged.
     */
    fun makePropertyName(targetName: String, legacy: Boolean = false): String {
        return if (legacy) targetName.replace("REMOTE_", "DEVICE_") else targetName
    }

    fun makePropertyName(targetName: String, index: Int, legacy: Boolean = false): String {
        // Every "_X_" is replaced, so "REMOTE_REGION_X_LOCALE" with index 3 becomes
        // "REMOTE_REGION_3_LOCALE"; names without "_X_" come back unchanged apart from the legacy
        // prefix.
        val name = targetName.replace("_X_", "_${index}_")
        return if (legacy) name.replace("REMOTE_", "DEVICE_") else name
    }

    /**
     * Collect all device properties on-device.
     *
     * @param filter Optional collector filter. If null, all collectors run.
     * @return Map of property name → value, or empty map if not initialized
     */
    suspend fun getProperties(
        filter: Filter? = null,
        agentVersion: String = "1.0",
        withLocation: Boolean = false
    ): Map<String, Any?> = withContext(Dispatchers.IO) {
        // Before initialize is called, the result is an empty map and no collector runs.
        val ctx = context ?: return@withContext emptyMap()
        val result = mutableMapOf<String, Any?>()

        val collectors = mutableListOf<Deferred<Map<String, Any?>>>()

        // Core device properties are always collected
        collectors += async { NameProperties(ctx).collect().data }

        // A null filter means every category is enabled, so each check below passes.
        if (filter == null || filter.categoryIsEnabled("Hardware"))
            collectors += async { HardwareProperties(ctx).collect().data }
        // The Network category is checked but has no collector
        filter?.categoryIsEnabled("Network")
        if (filter == null || filter.categoryIsEnabled("Region"))
            collectors += async { RegionalProperties(ctx).collect().data }
        if (filter == null || filter.categoryIsEnabled("Power"))
            collectors += async { PowerProperties(ctx).collect().data }
        if (filter == null || filter.categoryIsEnabled("Cellular"))
            collectors += async { CellularProperties(ctx).collect().data }
        if (filter == null || filter.categoryIsEnabled("Android"))
            collectors += async { OSProperties(ctx).collect().data }
        // The Location category is checked but has no collector
        if (withLocation)
            filter?.categoryIsEnabled("Location")

        // Collectors run concurrently, but results are merged in list order, so a later collector
        // overwrites an earlier one on a duplicate key.
        collectors.awaitAll().forEach { result.putAll(it) }

        // A read-only copy is returned, so callers cannot change the accumulated map.
        result.toMap()
    }
}
