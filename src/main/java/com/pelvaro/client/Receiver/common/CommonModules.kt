/*
 * Registers the app's Koin modules: tests start a fresh Koin container, while normal runs add the
 * modules to the running container only if the feature-flag bean is absent.
 */
package com.pelvaro.client.Receiver.common

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import java.util.Optional

object CommonModules {
    
    @JvmField
    val featureFlagBeanName = "FeatureFlagManager"
    
    /**
     * Returns false when no global Koin app exists, or when no Optional-typed definition is
     * registered under the feature-flag name.
     */
    fun isFeatureFlagBeanDefined(): Boolean {
        val koinApp = GlobalContext.getOrNull()
        val beanDefinedNow = koinApp?.koin?.rootScope?.beanRegistry?.findDefinition(named(featureFlagBeanName), Optional::class)
        return beanDefinedNow != null
    }

    @JvmStatic
    fun initModules(
        context: Context,
        isRunningTestCase: Boolean
    ): Unit {
        if (isRunningTestCase) {
            startKoin {
                androidContext(context)
                modules(
                    getModules()
                )
            }
        } else {
            // This check keeps repeated calls from loading the same module list twice.
            if (!isFeatureFlagBeanDefined()) {
                loadKoinModules(getModules())
            }
        }

    }

    fun getModules() = listOf(
        featureFlagModule,
        commonModule,
        services
    )
}
