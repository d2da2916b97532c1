/*
 * Declares the Koin modules for the presenter layer and registers them, either while starting Koin
 * or into a container that is already running. Factory definitions build presenters and a
 * preferences store on each request, while the certificate exception list, analytics tracker and
 * app-protection helper are single definitions looked up by the qualifier constants. isKoinStarted
 * decides whether to load by checking the root scope for a MainScreenView definition.
 */
package com.pelvaro.client.Receiver.presenters

import android.content.Context
import app.analytics.AnalyticsTracker
import app.factory.ComponentFactory
import app.ssl.CertificateExceptionList
import app.ssl.SslCertificateHandler
import app.ssl.SslCertificateHandlerImpl
import app.ssl.UpsParser
import com.pelvaro.client.Receiver.appprotection.AppProtection
import com.pelvaro.client.Receiver.contracts.BrowserCallbacks
import com.pelvaro.client.Receiver.contracts.MainScreenView
import com.pelvaro.client.Receiver.contracts.StoreBrowserView
import com.pelvaro.client.Receiver.contracts.WebViewCallbacks
import koin.context.KoinHolder
import koin.context.KoinStarter
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.BeanDefinition
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

object PresenterModules {

    /**
     * Qualifier names that consumers must use to resolve the matching single definitions.
     */
    const val acceptedCertSiteListKey = "acceptedCertSiteList"
    const val defaultAnalyticsHelperKey = "defaultAnalyticsHelper"
    const val defaultAppProtectionHelperKey = "defaultAppProtectionHelper"

    /**
     * With startKoin true, a new Koin application is started with the Android context and all
     * modules from getModules; otherwise the modules are loaded only when isKoinStarted returns
     * false.
     */
    @JvmStatic
    fun loadModules(context: Context, startKoin: Boolean) {
        if (startKoin) {
            KoinStarter.startKoin {
                androidContext(context)
                modules(getModules())
            }
        } else {
            if(!isKoinStarted()) {
                KoinStarter.loadModules(getModules())
            }
        }
    }

    /**
     * Any null along the chain (no application, koin, scope or registry) or a missing
     * MainScreenView definition yields false.
     */
    fun isKoinStarted(): Boolean {
        var koinStarted = true
        val definition: BeanDefinition<*>? = KoinHolder.getApplication()?.koin?.rootScope?.beanRegistry?.findDefinition(clazz = MainScreenView::class)
        if (definition == null){
            koinStarted = false
        }
        return koinStarted
    }

    /**
     * Returns a new list on each call, reading the current value of presenterModules.
     */
    fun getModules(): MutableList<Module> {
        return mutableListOf(presenterModules, iwsDialogModule, iwsListModule, analyticsModule, appProtectionModule)
    }

    /**
     * Callers supply parameters at injection time: a StoreBrowserView and a store URL for the
     * store web presenter, and a BrowserCallbacks for IwsPresenter.
     */
    var presenterModules: Module = module {
        factory { (view: StoreBrowserView, storeUrl: String) ->
            ComponentFactory.getStoreWebPresenter(view, storeUrl)
        }
        factory<WebViewCallbacks> { (view: BrowserCallbacks) -> IwsPresenter(view) }
        factory { ComponentFactory.createPreferencesStore() }
    }
        /**
         * Only code inside this object can replace the module.
         */
        private set

    internal val iwsDialogModule: Module = module { factory<SslCertificateHandler> { SslCertificateHandlerImpl() } }

    internal val iwsListModule: Module = module {
        // With createdAtStart false, the UpsParser is built at its first lookup, and one instance
        // is shared afterwards.
        single<CertificateExceptionList>(named(PresenterModules.acceptedCertSiteListKey), createdAtStart = false, override = false) { UpsParser() }
    }

    internal val analyticsModule: Module = module {
        // Hands Koin the existing AnalyticsTracker instance rather than constructing a new one.
        single(named(PresenterModules.defaultAnalyticsHelperKey), createdAtStart = false, override = false) {
            AnalyticsTracker.getInstance()
        }
    }

    internal val appProtectionModule: Module = module {
        // Likewise exposes the AppProtection instance under its qualifier.
        single(named(PresenterModules.defaultAppProtectionHelperKey), createdAtStart = false, override = false) {
            AppProtection.getInstance()
        }
    }
}
