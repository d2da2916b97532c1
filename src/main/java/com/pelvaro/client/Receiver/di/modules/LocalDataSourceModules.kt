/*
 * Adds the local data source Koin definitions to the global container. In test mode it starts that
 * container itself. Otherwise it loads into a running one, using a registered DatabaseUpgrader as
 * the sign that the module is already loaded.
 */
package com.pelvaro.client.Receiver.di.modules

import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import android.content.Context
import app.profile.migration.DatabaseUpgrader
import org.koin.android.ext.koin.androidContext

object LocalDataSourceModules {
    @JvmStatic
    fun loadModules(context: Context, isTest: Boolean) {
        if (isTest) {
            startKoin {
                androidContext(context)
                modules(getModules())
            }
        } else {
            // Outside tests Koin must already be running; this check keeps repeated calls from
            // loading the same definitions twice.
            if (!isDefinitionRegistered()) {
                loadKoinModules(getModules())
            }
        }
    }

    // True when the global Koin context already holds a definition from this module.
    fun isDefinitionRegistered(): Boolean {
        return GlobalContext.getOrNull()?.let {
            it.koin?.let {
                it.rootScope?.let {
                    it.beanRegistry?.let { registry ->
                        registry.findDefinition(null, DatabaseUpgrader::class)
                    }
                }
            }
        } != null
    }

    fun getModules(): List<Module> {
        return listOf(localDataSourceModules)
    }
}
