/*
 * Registers the download Koin module, either by starting Koin with it or by adding it to a Koin
 * instance that is already running.
 */
package com.pelvaro.client.Receiver.ui.downloads

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named

object DownloadModule {

    @JvmStatic
    fun loadModules(context: Context,
                    useStartKoin: Boolean) {
        // Koin's startKoin throws if a global Koin is already started, so pass true only when no
        // other code has started it.
        if(useStartKoin) {
            startKoin {
                androidContext(context)
                modules(getModules())
            }
        }
        else {
            // Presence of the named webviewDownloadManager definition is taken to mean the whole
            // module is loaded, which avoids registering the same definitions twice.
            if(!isWebViewDownloadManagerRegistered()) {
                loadKoinModules(getModules())
            }
        }
    }

    fun isWebViewDownloadManagerRegistered(): Boolean {
        // getOrNull gives null when Koin is not started, and the method then returns false.
        val koinApplication = GlobalContext.getOrNull()
        val definition = koinApplication?.koin?.rootScope?.beanRegistry?.findDefinition(named("webviewDownloadManager"), WebViewDownloadManager::class)
        return definition != null
    }

    fun getModules(): List<Module> {
        return listOf(
            downloadModule
        )
    }

}
