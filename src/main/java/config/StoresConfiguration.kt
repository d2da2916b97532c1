package config

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository

/**
 * The stores the first screen is chosen from: allStores are the stores a managed policy lists,
 * configuredStores the saved ones, storesToDelete the saved ones the policy no longer allows.
 * SplashPresenter casts the lists to ArrayList and removes each store it has deleted, so they are
 * built as ArrayLists.
 */
class StoresConfiguration(
    val allStores: List<IStoreRepository.UserStoreInput>,
    val configuredStores: List<IStoreRepository.UserStoreInput>,
    val storesToDelete: List<IStoreRepository.UserStoreInput>
)
