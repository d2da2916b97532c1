/*
 * Registers one shared CloudMigrationHelper under the qualifier that MigrationModule and the
 * feedback activity use to find it.
 */
@file:JvmName("MigrationModuleKt")

package com.pelvaro.client.Receiver.ui.cloudmigration

import com.pelvaro.client.Receiver.ui.cloudmigration.util.CloudMigrationHelper
import org.koin.core.qualifier.named
import org.koin.dsl.module

val cloudModule = module {
    single(named("cloudMigrationHelper")) {
        CloudMigrationHelper()
    }
}
