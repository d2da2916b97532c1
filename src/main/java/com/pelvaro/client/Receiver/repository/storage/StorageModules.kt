/*
 * Registers the storeRepositoryModules Koin module, either while starting Koin or into a container
 * that is already running.
 */
package com.pelvaro.client.Receiver.repository.storage

import android.content.Context
import koin.context.KoinHolder
import koin.context.KoinStarter
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import java.util.Optional

object StorageModules{
    const val STORE_WRAPPER_OPTIONAL_KEY = "StoreWrapperOptional"
    const val STORE_REPOSITORY_KEY = "StoreRepository"

    @JvmStatic
    fun loadModules(context: Context, startKoinNow: Boolean) {
        // When Koin is already running, the modules are loaded only if the StoreWrapperOptional
        // definition is not registered yet, so they are not loaded twice.
        if(startKoinNow) {
            KoinStarter.startKoin { androidContext(context); modules(getModules()) }
        } else {
            if(!hasStoreWrapper()) {
                KoinStarter.loadModules(getModules())
            }
        }
    }

    fun hasStoreWrapper() =
        KoinHolder.getApplication()?.koin?.rootScope?.beanRegistry
            ?.findDefinition(named(STORE_WRAPPER_OPTIONAL_KEY), Optional::class) != null

    fun getModules() = listOf(storeRepositoryModules)
}
