package com.pelvaro.client.Receiver.presenters

import app.analytics.AnalyticsTracker
import app.factory.ComponentFactory
import app.ssl.CertificateExceptionList
import app.ssl.SslCertificateHandler
import app.ssl.SslCertificateHandlerImpl
import app.ssl.UpsParser
import com.pelvaro.client.Receiver.appprotection.AppProtection
import com.pelvaro.client.Receiver.contracts.BrowserCallbacks
import com.pelvaro.client.Receiver.contracts.StoreBrowserView
import com.pelvaro.client.Receiver.contracts.WebViewCallbacks
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

var presenterModules: Module = module {
    // Resolving this needs two parameters in this order, the view and then the store URL. Each
    // resolution builds a new presenter.
    factory { (view: StoreBrowserView, storeUrl: String) ->
        ComponentFactory.getStoreWebPresenter(view, storeUrl)
    }
    // This is a factory, so every resolution gets its own IwsPresenter, and the launchedExternally
    // flag is never shared between views.
    factory<WebViewCallbacks> { (view: BrowserCallbacks) -> IwsPresenter(view) }
    factory { ComponentFactory.getSharedPreferencesPresenter() }
}
    private set

internal val iwsDialogModule: Module = module { factory<SslCertificateHandler> { SslCertificateHandlerImpl() } }

internal val iwsListModule: Module = module {
    // The definition is created on first request rather than at startup. With override off, a
    // second definition under the same qualifier is rejected.
    single<CertificateExceptionList>(named(PresenterModules.acceptedCertSiteListKey), createdAtStart = false, override = false) { UpsParser() }
}

internal val analyticsModule: Module = module {
    single(named(PresenterModules.defaultAnalyticsHelperKey), createdAtStart = false, override = false) {
        AnalyticsTracker.getInstance()
    }
}

internal val appProtectionModule: Module = module {
    single(named(PresenterModules.defaultAppProtectionHelperKey), createdAtStart = false, override = false) {
        AppProtection.instanceLazy
    }
}
