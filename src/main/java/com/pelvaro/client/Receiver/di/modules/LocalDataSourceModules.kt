package com.pelvaro.client.Receiver.di.modules

import Fc.b_2
import Jc.a_2
import android.content.Context
import app.profile.migration.DatabaseUpgrader
import org.koin.android.ext.koin.a

object LocalDataSourceModules {
    @JvmStatic
    fun loadModules(context: Context, isTest: Boolean) {
        // Test runs start a fresh Koin context bound to the given Context and load only these
        // modules.
        if (isTest) {
            b_2.b {
                a(context)
                h(getModules())
            }
        } else {
            // Loading again into a running global context would duplicate definitions, so the
            // check on DatabaseUpgrader guards the load.
            if (!isDefinitionRegistered()) {
                b_2.a(getModules())
            }
        }
    }

    // True when the global Koin context already holds a definition from this module.
    fun isDefinitionRegistered(): Boolean {
        return Fc.a_2.b()?.let {
            it.e()?.let {
                it.e()?.let {
                    // Null anywhere in the chain means no context or no definition, which yields
                    // false.
                    it.e()?.let { registry ->
                        Mc.a_2.e(registry, null, DatabaseUpgrader::class, 1, null)
                    }
                }
            }
        } != null
    }

    fun getModules(): List<a_2> {
        return listOf(localDataSourceModules)
    }
}
