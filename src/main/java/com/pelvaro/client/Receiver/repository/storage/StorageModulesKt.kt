/*
 * Registers the storage components with Koin: a factory that takes a user input string, marks that
 * store as selected on the shared StoreRepositoryImpl instance and returns its wrapper as an
 * Optional; a named IStoreRepository factory; and singletons for ConfigStorage and
 * KeyValueStorage.
 */
@file:JvmName("StorageModulesKt")

package com.pelvaro.client.Receiver.repository.storage

import app.factory.ServiceFactory2
import java.util.Optional
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Koin DI module for storage components.
 *
 * Components defined:
 * - UserStoreInput (Optional<UserStoreInput>, factory)
 * - IStoreRepository (factory)
 * - ConfigStorage (singleton)
 * - KeyValueStorage (singleton)
 */

val storeRepositoryModules = module {
    factory<Optional<IStoreRepository.UserStoreInput>>(named(StorageModules.STORE_WRAPPER_OPTIONAL_KEY)) { (userInput: String) ->
        val storeRepository: IStoreRepository =StoreRepositoryImpl.getInstance()
        // Selecting the store is a side effect on the shared instance, and Optional.ofNullable
        // yields an empty Optional when no wrapper exists for the input.
        storeRepository.setSelectedStoreId(userInput)
        Optional.ofNullable(storeRepository.getStoreWrapper(userInput))
    }

    factory<IStoreRepository>(named(StorageModules.STORE_REPOSITORY_KEY)) {
        ServiceFactory2.createStoreRepository()
    }

    single<ConfigStorage> {
        ServiceEndpointRepository.getStore()
    }

    single<KeyValueStorage> {
        StoreLeaseRepository.instance
    }
}
