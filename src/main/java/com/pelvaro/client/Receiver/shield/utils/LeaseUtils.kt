package com.pelvaro.client.Receiver.shield.utils

import android.content.Context
import app.factory.ServiceLocator
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLogger
import flags.FeatureFlags
import resources.ResourceIds
import java.util.UUID

/**
 * Shield (service continuity) helpers: the endpoint device id that keys the Shield key pair, the
 * per-store check that leasing runs, and stopping the lease workers of a store.
 */
class LeaseUtils private constructor() {
    companion object {
        private const val logTag = "Shield:LeaseUtils"
        private const val prefsName = "ShieldPreferences"
        private const val deviceIdKey = "endpointDeviceId"
        private val instance = LeaseUtils()

        @JvmStatic
        fun getInstance(): LeaseUtils = instance
    }

    /**
     * The device id is made once and kept, so the key pair and the call home payload keep naming
     * the same endpoint across starts.
     */
    @Synchronized
    fun getOrCreateDeviceId(): String {
        val prefs = CitrixApplication.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        prefs.getString(deviceIdKey, null)?.let { return it }
        val deviceId = UUID.randomUUID().toString()
        prefs.edit().putString(deviceIdKey, deviceId).apply()
        return deviceId
    }

    fun getShieldKey(): String = getOrCreateDeviceId()

    /**
     * Leasing runs for a store only with the lease workflow flag on for it and advanced workspace
     * resiliency (CAS) requested by the store.
     */
    fun isShieldEnabledForStore(store: Store): Boolean =
        FeatureFlags.getInstance().isFeatureEnabled(ResourceIds.leaseWorkflowFeature, store.storeId) == true &&
            (store as? StoreFrontStore)?.isCasRequested == true

    fun logShieldEnabled(casRequested: Boolean, store: Store) {
        AppLogger.info(logTag, "Advanced workspace resiliency for ${store.storeId}: $casRequested")
    }

    fun stopLeaseWorkflow(storeId: String) {
        ServiceLocator.getLeaseRefresher().cancelPropertiesWorker()
        ServiceLocator.getLeaseInitializer().cancelCallHomeRequest()
        AppLogger.info(logTag, "Lease workers stopped for $storeId")
    }
}
