/*
 * Registers the screens' Koin module, which gives a new FileUploadHelper under the name
 * "handleIntentUtils". loadModules either starts Koin with this module or adds the module to a
 * running container that does not yet have that definition.
 */
package com.pelvaro.client.Receiver.ui

import android.content.Context
import com.pelvaro.client.Receiver.ui.utils.FileUploadHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The screens' own helpers: the web views' file-upload helper, under the name they inject.
 */
object UiModule {

    private val uiModule = module {
        // A factory definition, so each injection gets its own FileUploadHelper.
        factory(named("handleIntentUtils")) { FileUploadHelper() }
    }

    @JvmStatic
    fun loadModules(context: Context, useStartKoin: Boolean) {
        if (useStartKoin) {
            startKoin {
                androidContext(context)
                modules(getModules())
            }
        } else if (GlobalContext.getOrNull()?.koin?.rootScope?.beanRegistry?.findDefinition(named("handleIntentUtils"), FileUploadHelper::class) == null) {
            loadKoinModules(getModules())
        }
    }

    fun getModules(): List<Module> = listOf(uiModule)
}
