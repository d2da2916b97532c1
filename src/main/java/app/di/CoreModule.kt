/*
 * Registers Koin definitions: mostly singletons, plus one factory that builds a new
 * AppRequestClient on each resolution. Bindings that share a type, such as the two OidcConfigStore
 * and two TokenStore entries, are told apart only by their string qualifiers, so callers must ask
 * with the matching named(...). Koin resolves definitions lazily, so the network provider can
 * depend on the HTTP and cookie jar bindings declared further down.
 */
package app.di

import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import com.pelvaro.authmanagerlite.network.contracts.IHttpClientProvider
import org.koin.core.qualifier.named
import org.koin.dsl.module
import app.security2.AppRequestClient
import scheduler.Scheduler
import app.auth.OidcConfigStore
import store.TokenStore

/**
 * Core module for dependency injection setup.
 *
 * Provides the IO scheduler, the primary and secondary database data sources
 * and helpers, the network provider and the HTTP client and cookie jar providers.
 */
val CoreModule = module {
    // The cast registers this singleton under the Scheduler type, so consumers must call
    // get<Scheduler>(named("schedulerIO")).
    single(named("schedulerIO")) {
        RepositoryProvider.provideSchedulerProvider() as Scheduler
    }

    single { TokenStoreProvider.provideTokenStore() }
    single { LoggerProvider.provideLogger() }
    // An unqualified get<OidcConfigStore>() does not resolve these named bindings.
    single(named("secondaryDbDataSourceName")) { ErrorHandlerProvider.provideOIDCAuthErrorHandler() as OidcConfigStore }
    single(named("primaryDbDataSourceName")) { SchedulerProvider.provideSchedulerProvider() as OidcConfigStore }
    single(named("secondaryDbHelper")) { ParserProvider.provideTokenParser() as TokenStore }
    single(named("primaryDBHelper")) { ValidatorProvider.provideTokenvalidator() as TokenStore }

    // These get() calls run on first resolution, by which time the providers registered at the
    // bottom of the module exist.
    single {
        AMLNetworkProvider.Builder()
            .withHttpProvider(get<IHttpClientProvider>())
            .withCookieJarProvider(get<IHttpAMLCookieJarProvider>())
            .build()
    }

    factory {
        // The final unnamed get() is resolved from its constructor parameter's type.
        AppRequestClient(
            context = get(),
            networkProvider = get(),
            appLifecycleCallback = get(),
            appRequestService = get(),
            regionSettings = get(),
            tokenService = get(),
            get()
        )
    }

    // Replaces any earlier definition of the same type
    single(override = true) {
        SessionServiceProvider.provideSessionConfigService()
    }
    single { ConfigProvider.provideConfig() }
    // The explicit type argument binds the interface type that the network provider above
    // requests.
    single<IHttpClientProvider> { HttpClientProvider.provideHttpClientProvider() }
    single<IHttpAMLCookieJarProvider> { CookieJarProvider.provideCookieJarProvider() }
    single { RequestServiceProvider.provideAppRequestService() }
}
