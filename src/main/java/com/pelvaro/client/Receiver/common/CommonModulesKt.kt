/*
 * Declares three Koin modules that wire shared app objects, a feature-flag holder and store API
 * services into dependency injection. Bindings made with single give one lazily created instance
 * per Koin container. Bindings made with factory build a fresh object on every injection. Several
 * bindings share one type and differ only by named qualifiers, so consumers must ask for them with
 * the same qualifier string.
 */
package com.pelvaro.client.Receiver.common

import app.analytics.AnalyticsTracker
import android.webkit.CookieManager
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.keystore.SecurityUtils
import com.pelvaro.client.Receiver.repository.stores.api.IApiService
import com.pelvaro.client.Receiver.repository.stores.api.storefront.AccountsApiService
import com.pelvaro.client.Receiver.repository.stores.api.storefront.GacsEndpointDiscoveryServiceV2
import com.pelvaro.client.Receiver.repository.stores.api.storefront.GacsPrePostAuthSettingsService
import com.pelvaro.client.Receiver.repository.stores.api.storefront.IdpConfigurationService
import com.pelvaro.client.Receiver.repository.stores.api.storefront.NGSSessionService
import com.pelvaro.client.Receiver.repository.stores.api.storefront.WebSaaSPolicyService
import com.pelvaro.client.Receiver.repository.storage.ConnectionStorage
import com.pelvaro.client.Receiver.repository.storage.WebSaaSPolicyRepository
import com.pelvaro.client.Receiver.ui.updateManager.InAppUpdateManager
import com.pelvaro.client.Receiver.util.WebSaasPolicyHelper
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import app.factory.ServiceFactory2
import flags.FeatureFlags
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

val commonModule =
    org.koin.dsl.module {
        single<Logger2> { AppLogger }
        // Binds the interface to an existing shared instance, so Koin caches and hands out that
        // object rather than constructing a new one.
        single<ConnectionStorage> { WebSaaSPolicyRepository.instance }
        single { CookieManager.getInstance() }
        // androidContext() resolves only if the Koin container was started with an Android
        // context; otherwise resolving this binding fails.
        single<AppUpdateManager> { AppUpdateManagerFactory.create(androidContext()) }
        single<InAppUpdateManager> { InAppUpdateManager() }
        single<AnalyticsTracker> { AnalyticsTracker.getInstance() }

        // Returns the constant true on every resolve, so injecting by this name always yields
        // true.
        factory(named("isProductionBuild")) { true }
        factory { CitrixApplication.getInstance() }
        // Both bindings have type Scheduler, so injection needs the qualifier: io() suits blocking
        // work, while mainThread() delivers results on the Android UI thread.
        factory<Scheduler>(named("background_thread")) { Schedulers.io() }
        factory<Scheduler>(named("main_thread")) { AndroidSchedulers.mainThread() }
    }

val featureFlagModule =
    module {
        // The qualifier comes from a shared constant, so the consumer and this declaration agree
        // on the name.
        single(named(CommonModules.featureFlagBeanName)) { flags.FeatureFlags.getInstance() }
    }

val services =
    module {
        // These three StoreApi bindings share one type and are told apart only by their names, and
        // each injection creates a new instance.
        factory<IApiService.StoreApi>(named("accountService")) { AccountsApiService() }
        factory<IApiService.StoreApi>(named("discoveryService")) { ServiceFactory2.createStoreApi() }
        factory<IApiService.StoreApi>(named("endpointService")) { ServiceFactory2.createStoreFrontApi() }
        factory { WebSaaSPolicyService() }
        factory { NGSSessionService() }
        factory { IdpConfigurationService() }
        factory { SecurityUtils() }
        factory { WebSaasPolicyHelper() }
        factory { GacsPrePostAuthSettingsService() }
        factory { GacsEndpointDiscoveryServiceV2() }
    }
