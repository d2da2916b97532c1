package com.pelvaro.client.Receiver.repository.configuredstoreprovider

import app.talmeren.ManagedConfigManager
import com.pelvaro.client.Receiver.repository.configuredstoreprovider.storeproviders.GoogleAdminStore
import com.pelvaro.client.Receiver.repository.configuredstoreprovider.storeproviders.MdmStoreProvider
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.Store
import com.pelvaro.client.Receiver.util.StoreUtil
import config.StoresConfiguration
import events.UiEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The store cache of the first screen: SplashPresenter starts loadStoreCache and sends its
 * messages through sendEvent; the screen collects storesConfiguration and events.
 */
class ConfiguredStore : KoinComponent {
    private val storeRepository: IStoreRepository by inject()

    private val configuration = MutableStateFlow<StoresConfiguration?>(null)
    val storesConfiguration: StateFlow<StoresConfiguration?> = configuration

    // Messages sent before the screen collects are kept, so none is lost at start.
    private val uiEvents = MutableSharedFlow<UiEvent>(replay = 8)
    val events: SharedFlow<UiEvent> = uiEvents

    /**
     * Reads the saved stores and the stores the managed configuration lists. When that
     * configuration restricts user store modification, saved stores it does not list are to be
     * deleted.
     */
    suspend fun loadStoreCache() {
        val loaded = withContext(Dispatchers.IO) {
            val saved = ArrayList<IStoreRepository.UserStoreInput>()
            storeRepository.getSavedStores()?.forEach { saved.add(it as IStoreRepository.UserStoreInput) }
            val policyStores = ArrayList<IStoreRepository.UserStoreInput>()
            MdmStoreProvider().get()?.forEach { policyStores.add(IStoreRepository.UserStoreInput(it.address, it as Store)) }
            policyStores.addAll(GoogleAdminStore().stores.values)
            val toDelete = ArrayList<IStoreRepository.UserStoreInput>()
            if (ManagedConfigManager.getManagedConfigs()?.shouldRestrictUserStoreModification == true) {
                val allowed = policyStores.map { StoreUtil.normalizeHost(it.store.address) }.toSet()
                saved.filterTo(toDelete) { StoreUtil.normalizeHost(it.store.address) !in allowed }
            }
            StoresConfiguration(policyStores, saved, toDelete)
        }
        configuration.value = loaded
    }

    suspend fun sendEvent(event: UiEvent) {
        uiEvents.emit(event)
    }
}
