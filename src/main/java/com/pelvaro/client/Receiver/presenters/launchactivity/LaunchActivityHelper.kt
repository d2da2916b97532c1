/*
 * Turns a LaunchType2 chosen at launch into a single StoreView call, so each launch type leads to
 * exactly one screen. Launch types with a payload pass it to the view; the MDM type instead reads
 * the policy-provided stores and shows either the first one or the add-store screen.
 */
package com.pelvaro.client.Receiver.presenters.launchactivity

import com.pelvaro.client.Receiver.contracts.StoreView
import com.pelvaro.client.Receiver.repository.configuredstoreprovider.storeproviders.MdmStoreProvider
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.PolicyDummyStore
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.sdk.logging.api.Log

/**
 * The view is fixed at construction and receives every navigation call this class makes.
 */
class LaunchActivityHelper(private val view: StoreView) {
    private val TAG = "LaunchActivityHelper"
    /**
     * Dispatches the LaunchType2 to the appropriate view method
     * @param launchType The launch type determined by decideLaunchType
     */
    fun dispatchLaunchType(launchType: LaunchType2) {
        // Each value cast matches the type decideLaunchType stores for that variant: a
        // UserStoreInput for AddStore and a nickname string for the others.
        when (launchType) {
            is LaunchType2.AddStore -> {
                view.showStoreList(launchType.value as IStoreRepository.UserStoreInput)
            }
            is LaunchType2.DirectLaunch -> {
                view.showStoreUrl(launchType.value as String)
            }
            is LaunchType2.MdmConfigured -> {
                startMdmFlow()
            }
            is LaunchType2.ExistingStore -> {
                view.showStoreName(launchType.value as String)
            }
            is LaunchType2.ConfigureStore -> {
                view.showStoreError(launchType.value as String)
            }
            is LaunchType2.MultiStoreSetup -> {
                view.showRemoveStore()
            }
            else-> {
                // Since LaunchType2 is sealed and every other subclass has its own branch, only
                // NoStores reaches this branch.
                view.showAddStore()
            }
        }
    }

    /**
     * Uses only the first policy store and ignores any others. The same object is read as a
     * PolicyDummyStore for its address and passed on as the Store.
     */
    fun startMdmFlow() {
        Log.i(TAG, "Citrix MDM flow started")

        val policyStoreProvider = MdmStoreProvider()
        val policyStores = policyStoreProvider.get()
        // A null or empty result from the MDM provider falls back to the add-store screen, the
        // same screen NoStores leads to.
        if (!policyStores.isNullOrEmpty()){
            val store = policyStores[0]
            val storeRecord = IStoreRepository.UserStoreInput((policyStores[0] as PolicyDummyStore).address, store as Store)
            view.showStoreList(storeRecord)
        } else {
            view.showAddStore()
        }
    }
}
