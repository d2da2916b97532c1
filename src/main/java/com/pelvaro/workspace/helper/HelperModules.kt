/*
 * Gathers the helper's Koin dependency definitions into separate modules and hands them out
 * together through getModules. Singles share one instance per container, while factories build a
 * new repository or use case on each lookup. One binding takes its instance from a Koin property
 * through KoinHolder, so that property must be set before that binding is first resolved.
 */
package com.pelvaro.workspace.helper

import com.pelvaro.workspace.helper.common.AndroidLogger
import com.pelvaro.workspace.helper.common.HttpClientProviderImpl
import com.pelvaro.workspace.helper.common.ILogger
import com.pelvaro.workspace.helper.common.ObservableUseCase2
import com.pelvaro.workspace.helper.discovery.DiscoveryDocumentUseCase
import com.pelvaro.workspace.helper.discovery.DiscoveryHeaderSource
import com.pelvaro.workspace.helper.discovery.DiscoveryRepositoryImpl
import com.pelvaro.workspace.helper.discovery.NetworkDiscoveryDataSource
import com.pelvaro.workspace.helper.model.IDiscoveryDataSource
import com.pelvaro.workspace.helper.model.IDiscoveryRepository
import com.pelvaro.workspace.helper.model.IHttpClientProvider
import com.pelvaro.workspace.helper.model.IWHClientDependency
import com.pelvaro.workspace.helper.model.IWHGetClientDependency
import com.pelvaro.workspace.helper.model.IWHProvider
import io.reactivex.schedulers.Schedulers
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

object HelperModules {

    private val discoveryDataSourceModule = module {
        // Bound under a qualifier, so a lookup must pass the same named() value to find it.
        single<IDiscoveryDataSource>(named("discoveryNetworkDataSourceName")) { NetworkDiscoveryDataSource() }
    }

    private val whClientDependencyModule = module {
        single<IWHClientDependency>(named("whClientDependencyWrapperName")) { WHClientDependencyImpl() }
        // override = true lets this definition replace an earlier one with the same type and name.
        // The body runs on first resolution: it throws if KoinHolder has not started, and the cast
        // throws if the property is absent or holds another type.
        single<IWHGetClientDependency>(named("whGetClientDependencyName"), override = true) {
            KoinHolder.getKoin()!!.getProperty<Any>("whGetClientDependencyProperty") as IWHGetClientDependency
        }
    }

    private val discoveryRepositoryModule = module {
        // factory gives a new instance on every lookup, unlike single.
        factory<IDiscoveryRepository>(named("discoveryRepositoryName")) { DiscoveryRepositoryImpl() }
    }

    private val discoveryUseCaseModule = module {
        factory<ObservableUseCase2>(named("discoveryUseCaseName")) {
            DiscoveryDocumentUseCase()
        }
        // Shares its type with the use case above; only the qualifier tells the two apart.
        factory<ObservableUseCase2>(named("urlHeaderUseCaseName")) {
            DiscoveryHeaderSource()
        }
    }

    private val schedulerModule = module {
        single<Scheduler>(named("defaultIOScheduler")) { Schedulers.io() }
        single<Scheduler>(named("defaultAndroidMainThread")) { AndroidSchedulers.mainThread() }
    }

    private val commonModule = module {
        single<ILogger> { AndroidLogger() }
        single<IHttpClientProvider> { HttpClientProviderImpl() }
    }

    private val whProviderModule = module {
        single<IWHProvider> { WorkspaceHelperProvider() }
    }



    private val allModules = arrayListOf(
        commonModule,
        discoveryDataSourceModule,
        discoveryRepositoryModule,
        discoveryUseCaseModule,
        whProviderModule,
        whClientDependencyModule,
        schedulerModule,
    )

    /**
     * Returns the same list object on every call, so a caller that changes it changes what later
     * calls return.
     */
    fun getModules(): ArrayList<Module> = allModules
}
