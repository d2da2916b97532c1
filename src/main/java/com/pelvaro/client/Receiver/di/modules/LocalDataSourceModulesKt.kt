/*
 * Declares the local data source definitions: a new DatabaseUpgrader on every request, and one
 * shared ThirdPartyConfiguredStoreRepository built by ServiceFactory2.
 */
@file:JvmName("LocalDataSourceModulesKt")

package com.pelvaro.client.Receiver.di.modules

import org.koin.core.module.Module
import org.koin.dsl.module
import com.pelvaro.client.Receiver.repository.storage.ThirdPartyConfiguredStoreRepository
import app.profile.migration.DatabaseUpgrader
import app.factory.ServiceFactory2

val localDataSourceModules: Module = module(false, false) {
    factory<DatabaseUpgrader> {
        DatabaseUpgrader()
    }

    single<ThirdPartyConfiguredStoreRepository> {
        ServiceFactory2.createThirdPartyStoreRepository()
    }
}
