package com.pelvaro.client.Receiver.presenters

import android.content.Context
import com.pelvaro.client.Receiver.contracts.MainScreenView
import koin.context.KoinHolder
import koin.KoinModule
import koin.context.KoinStarter
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.BeanDefinition

object PresenterModules {

    const val acceptedCertSiteListKey = "acceptedCertSiteList"
    const val defaultAnalyticsHelperKey = "defaultAnalyticsHelper"
    const val defaultAppProtectionHelperKey = "defaultAppProtectionHelper"

    @JvmStatic
    fun loadModules(context: Context, startKoin: Boolean) {
        // When startKoin is true, Koin is started with the Android context and all modules.
        // Otherwise the modules are loaded only if no definition is found yet, which avoids
        // registering them twice.
        if (startKoin) {
            KoinStarter.startKoin {
                androidContext(context)
                h(getModules())
            }
        } else {
            if(!isKoinStarted()) {
                KoinStarter.loadModules(getModules())
            }
        }
    }

    fun isKoinStarted(): Boolean {
        var koinStarted = true
        // Koin counts as started only when a MainScreenView definition can be resolved. Any null
        // along this chain means it has not started.
        val definition: BeanDefinition<*>? = KoinHolder.getApplication()?.e()?.e()?.e()?.findDefinition(clazz = MainScreenView::class)
        if (definition == null){
            koinStarted = false
        }
        return koinStarted
    }

    fun getModules(): MutableList<KoinModule> {
        // These five modules are used both for the initial start and for the later load, so the
        // two paths register the same set.
        return mutableListOf(getPresenterModules(), getIwsDialogModule(), getIwsListModule(), getAnalyticsModule(), getAppProtectionModule())
    }
}
