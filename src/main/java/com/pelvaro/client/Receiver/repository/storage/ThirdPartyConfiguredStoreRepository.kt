/*
 * Holds an in-memory list of store records and reconciles saved stores against a map of managed
 * stores. reconcileStores removes from the caller's map every key that could refer to a managed
 * store already saved. For each such store, normalizeStoreAddress copies the managed display name
 * into the record and the repository cache.
 */
package com.pelvaro.client.Receiver.repository.storage

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository.StoreRecord
import com.pelvaro.client.Receiver.util.StoreUtil
import managedstores.ManagedStoreMatcher
import app.talmeren.ManagedConfigManager
import org.koin.core.KoinComponent
import org.koin.core.inject

object ThirdPartyConfiguredStoreRepository : KoinComponent {

    private val storedRepositories = ArrayList<IStoreRepository.StoreRecord>()
    /**
     * Replaces the contents in place; a null argument throws at the non-null assertion after the
     * list is already cleared.
     */
    fun replaceStores(stores: List<IStoreRepository.StoreRecord>?) {
        storedRepositories.clear()
        storedRepositories.addAll(stores!!)
    }


    private val repositoryLazy: Lazy<IStoreRepository> = inject()

    fun getStoreRepository(): IStoreRepository = repositoryLazy.value

    /**
     * Returns the backing list itself, so later changes show through a reference read earlier.
     */
    val stores: List<IStoreRepository.StoreRecord> get() = storedRepositories
    fun removeStore(storeToRemove: StoreRecord) {
        storedRepositories.remove(storeToRemove)
    }
    /**
     * Sets displayName when the managed config has a name (by user input, else address) and a
     * store type matching the record's under either key; the cache is written only when the name
     * changes.
     */
    fun normalizeStoreAddress(
        storePresentInDb: StoreRecord
    ) {
        val userInput =storePresentInDb.userInput
        // Look up a display name by user input first, then by the store address
        val correctedDisplayName =
            ManagedConfigManager.getDisplayName(userInput)
                ?: ManagedConfigManager.getDisplayName(storePresentInDb.store.address)

        if (correctedDisplayName != null &&
            (ManagedConfigManager.getStoreType(userInput) == storePresentInDb.store.storeType ||
                    ManagedConfigManager.getStoreType(storePresentInDb.store.address) == storePresentInDb.store.storeType)
        ) {
            if (storePresentInDb.store.displayName != correctedDisplayName) {
                storePresentInDb.store.displayName = correctedDisplayName
                getStoreRepository().updateStoreCache(storePresentInDb.userInput, storePresentInDb.store)
            }
        }
    }
    fun reconcileStores(
        managedStoresMap: HashMap<String, StoreRecord>,
        storesPresentInDb: List<StoreRecord>
    ) {
        // Build reverse map once: normalized host -> original key
        val reverseMap = StoreUtil.reverseHostMap(managedStoresMap)

        storesPresentInDb.forEach { storePresentInDb ->
            if (ManagedStoreMatcher.isManaged(storePresentInDb, managedStoresMap)) {
                val userInput = storePresentInDb.userInput
                val url = StoreUtil.normalizeHost(userInput)
                // Remove all possible keys that might exist in managedStoresMap
                managedStoresMap.remove(storePresentInDb.store.address)
                managedStoresMap.remove(userInput)
                managedStoresMap.remove(url)
                managedStoresMap.remove(StoreUtil.normalizeHost(storePresentInDb.store.address))
                // reverseMap was built before any removal, so it can still map the normalized user
                // input host to a differently spelled original key.
                reverseMap[url]?.let { matchingKey ->
                    managedStoresMap.remove(matchingKey)
                }
                normalizeStoreAddress(storePresentInDb)
            }
        }
    }
}
