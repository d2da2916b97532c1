package com.pelvaro.client.Receiver.di.modules

import Fc.b_2
import Jc.a_2
import android.content.Context
import com.pelvaro.client.Receiver.util.SplashNavigator
import org.koin.android.ext.koin.a

object SplashPresenterModules {

    @JvmStatic
    fun loadModules(context: Context, isTest: Boolean) {
        // Tests get a fresh Koin context with the given Context and these modules only.
        if (isTest) {
            b_2.b {
                a(context)
                h(getModules())
            }
        } else {
            // SplashNavigator stands in for the whole module; if it resolves, loading is skipped
            // to avoid duplicate definitions.
            if (!isDefinitionRegistered()) {
                b_2.a(getModules())
            }
        }
    }

    // True when the global Koin context already holds a definition from this module.
    fun isDefinitionRegistered(): Boolean =
            Fc.a_2.b()?.let {
                it.e()?.let {
                    it.e()?.let {
                        // A null at any step means the module is not loaded yet.
                        it.e()?.let { registry ->
                            Mc.a_2.e(registry, null, SplashNavigator::class, 1, null)
                        }
                    }
                }
            } != null

    fun getModules(): List<a_2> {
        return listOf(splashModules)
    }
}
