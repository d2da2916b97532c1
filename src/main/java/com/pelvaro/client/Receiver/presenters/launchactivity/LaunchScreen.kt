package com.pelvaro.client.Receiver.presenters.launchactivity

import app.resources2.ResourceIds
import com.pelvaro.client.Receiver.interactor.SplashUtils
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.ui.cloudmigration.util.CloudMigrationHelper
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.client.Receiver.util.FileLoggerService
import device.DeviceHelper
import flags.FeatureFlags
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Chooses the first screen from the device mode, the store lists and the splash state.
 */
class LaunchScreen(private val mCloudMigrationHelper: CloudMigrationHelper,
                   private val directLaunch: Boolean,
                   private val splashUtils: SplashUtils) : KoinComponent {
    private val TAG = "LaunchScreen"

    // Lazy initialization of dependencies to defer resolution until first access
    private val featureFlagManager: FeatureFlags by inject()

    private val storeRepository: IStoreRepository by inject()

    /**
     * Get the appropriate content screen based on the given state
     */
    fun decideLaunchType(mode: Int, storeList: ArrayList<IStoreRepository.UserStoreInput>?, storeRecords: List<IStoreRepository.UserStoreInput>?): LaunchType2 {
        // The branches are checked in order, so the first condition that holds decides the result.
        return when {
            // Check if multi-store is configured and we have stores
            DeviceHelper.isMultiStoreConfigured(mode) && !storeList.isNullOrEmpty() -> {
                AppLogger.warn(TAG, "Running with multi store configured, " +
                        "and stores are yet to be configured, starting store list")
                LaunchType2.MultiStoreSetup()
            }

            // Check if a new store needs to be added
            DeviceHelper.isNewStoreRequired(mode) && !storeList.isNullOrEmpty() -> {
                AppLogger.warn(TAG, "New store need to be added")
                LaunchType2.AddStore(storeList[0])
            }

            // Once splash has loaded, the first record's nickname is launched; with no records the
            // MDM flow is used.
            splashUtils.loaded -> {
                if (!storeRecords.isNullOrEmpty()) {
                    val storeUrl = storeRecords[0].store.nickname
                    LaunchType2.DirectLaunch(storeUrl)
                } else {
                    LaunchType2.MdmConfigured()
                }
            }

            directLaunch -> {
                AppLogger.warn(TAG, "Directly launch but MAM not registered. Started now")
                // The directLaunch branch assumes storeRecords is non-null and has at least one
                // entry, or it throws.
                val storeUrl = storeRecords!![0].store.nickname
                LaunchType2.DirectLaunch(storeUrl)
            }

            // If there are no stores then need to add store
            (mode != 2 && (storeRecords == null || storeRecords.isEmpty())) -> {
                LaunchType2.NoStores()
            }

            else -> resolveExistingStores(storeRecords)
        }
    }

    /**
     * Helper function to resolve existing stores and determine the appropriate launch type
     */
    private fun resolveExistingStores(storeRecords: List<IStoreRepository.UserStoreInput>?): LaunchType2 {
        AppLogger.warn(TAG, "Existing stores are enough")

        // Find primary store url
        val storeUrl = splashUtils.findStoreUrl(storeRecords)

        // Check if we have a valid store URL
        return if (storeUrl != null) {
            val existingStore = storeRepository.getStoreWrapper(storeUrl)

            // Check if we have an active existing store
            if (existingStore != null) {
                when {
                    // If existing store is active or migration is set, log event and use existing store
                    (existingStore.store.isRoaming && existingStore.store.isActive) ||
                            mCloudMigrationHelper.getMigrationFlag() -> {
                        FileLoggerService.logEvent(CitrixApplication.getInstance(), "Store_Obtained")
                        LaunchType2.ExistingStore(storeUrl)
                    }

                    // If configure store feature is enabled, log event and allow to configure store
                    featureFlagManager.isFeatureEnabled(ResourceIds.configureStoreFlag) -> {
                        FileLoggerService.logEvent(CitrixApplication.getInstance(), "Store_Obtained")
                        LaunchType2.ConfigureStore(storeUrl)
                    }

                    // Default case - show multi-store setup
                    else -> LaunchType2.MultiStoreSetup()
                }
            } else {
                // No active existing store found
                LaunchType2.MultiStoreSetup()
            }
        } else {
            // No store URL found
            LaunchType2.MultiStoreSetup()
        }
    }
}
