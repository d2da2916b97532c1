/*
 * Registers the app's Koin modules. With shouldStartKoin it starts a new Koin container bound to
 * the given context; otherwise it adds the modules to the running container, unless a definition
 * named "defaultIOScheduler" is already there. That definition serves as the marker that the whole
 * list is already registered.
 */
package com.pelvaro.client.Receiver.fcm

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import io.reactivex.schedulers.Schedulers as IoSchedulers
object FCMModules {

    @JvmStatic
    fun loadModules(context: Context, shouldStartKoin: Boolean = false) {
        if (shouldStartKoin) {
            startKoin {
                androidContext(context)
                modules(listOfModules())
            }
        } else if (!isModuleLoaded()) {
            loadKoinModules(listOfModules())
        }
    }

    fun isModuleLoaded(): Boolean {
        // Gives false when no global Koin container exists or the named definition is absent.
        return GlobalContext.getOrNull()?.koin?.rootScope?.beanRegistry
            ?.findDefinition(named("defaultIOScheduler"), IoSchedulers::class) != null
    }

    fun listOfModules(): List<Module> = listOf(
        schedulerModule,
        notificationParserModule,
        commonModules,
        drsModules,
        tunnelModules,
    )
}
