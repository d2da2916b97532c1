@file:JvmName("LocalDataSourceModulesKt")

package com.pelvaro.client.Receiver.di.modules

import Jc.a_2
import Oc.b_2
import com.pelvaro.client.Receiver.repository.storage.ThirdPartyConfiguredStoreRepository
import app.profile.migration.DatabaseUpgrader
import app.factory.ServiceFactory2

val localDataSourceModules: a_2 = b_2.b(false, false) {
    // factory gives a new DatabaseUpgrader per lookup.
    factory<DatabaseUpgrader> {
        DatabaseUpgrader()
    }

    // single keeps one repository for the whole Koin context.
    single<ThirdPartyConfiguredStoreRepository> {
        ServiceFactory2.getManagedStoreRepository()
    }
}
