package managedstores

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.util.StoreUtil

/**
 * Tells whether a saved store is one of the stores that device management configures, whichever
 * form (store address or what the user typed, as given or as a normalized host) the map keys it by.
 */
object ManagedStoreMatcher {
    fun isManaged(record: IStoreRepository.StoreRecord, managedStoresMap: Map<String, IStoreRepository.StoreRecord>): Boolean {
        val address = record.store.address
        val userInput = record.userInput
        return listOf(address, userInput, StoreUtil.normalizeHost(address), StoreUtil.normalizeHost(userInput))
            .any { it != null && managedStoresMap.containsKey(it) } ||
            StoreUtil.reverseHostMap(HashMap(managedStoresMap)).containsKey(StoreUtil.normalizeHost(userInput))
    }
}
