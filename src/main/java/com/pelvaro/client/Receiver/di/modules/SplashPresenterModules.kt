/*
 * Adds the splash Koin definitions to the global container. In test mode it starts that container
 * itself. Otherwise it loads into a running one unless a SplashNavigator definition shows the
 * module is already there.
 */
package com.pelvaro.client.Receiver.di.modules

import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import android.content.Context
import com.pelvaro.client.Receiver.util.SplashNavigator
import org.koin.android.ext.koin.androidContext

object SplashPresenterModules {

    @JvmStatic
    fun loadModules(context: Context, isTest: Boolean) {
        if (isTest) {
            startKoin {
                // The context bound here is the one the splash module's get<Context>() lookups
                // receive.
                androidContext(context)
                modules(getModules())
            }
        } else {
            // Skipping when SplashNavigator resolves avoids registering the splash definitions a
            // second time on repeated calls.
            if (!isDefinitionRegistered()) {
                loadKoinModules(getModules())
            }
        }
    }

    // True when the global Koin context already holds a definition from this module.
    fun isDefinitionRegistered(): Boolean =
            GlobalContext.getOrNull()?.let {
                it.koin?.let {
                    it.rootScope?.let {
                        it.beanRegistry?.let { registry ->
                            registry.findDefinition(null, SplashNavigator::class)
                        }
                    }
                }
            } != null

    fun getModules(): List<Module> {
        return listOf(splashModules)
    }
}
