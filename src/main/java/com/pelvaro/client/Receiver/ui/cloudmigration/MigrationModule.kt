package com.pelvaro.client.Receiver.ui.cloudmigration

import android.content.Context
import com.pelvaro.client.Receiver.ui.cloudmigration.util.CloudMigrationHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named

internal object MigrationModule {
    val modules: List<Module>
        get() = listOf(cloudModule)

    // True when the running Koin instance already has the helper definition
    fun isHelperRegistered(): Boolean {
        // Null when Koin has not been started, so that case reports false instead of throwing.
        return GlobalContext.getOrNull()?.koin?.rootScope?.beanRegistry?.findDefinition(
            named(
                "cloudMigrationHelper"
            ),
            CloudMigrationHelper::class
        ) != null
    }

    // Starts Koin for the application, or adds the modules to an already running instance
    @JvmStatic
    fun loadModules(context: Context, isApplication: Boolean) {
        // startKoin is for the application entry point; other callers only add modules to the
        // running instance.
        if (isApplication)
            startKoin {
                androidContext(context)
                modules(modules)
            }
        else if (!isHelperRegistered()) {
            // Skips loading when the definition already exists, so repeated calls do not load the
            // module twice.
            loadKoinModules(modules)
        }
    }
}
