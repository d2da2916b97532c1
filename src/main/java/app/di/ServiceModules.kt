/*
 * Declares the Koin modules that wire token, user-info, networking, HTTP cookie and keystore
 * services, and hands them out as one list for startup. Several interfaces (TokenService,
 * TokenStore, TokenVerifier, UserInfoDataSource, TokenDataSource) have more than one
 * implementation, so each binding carries a named qualifier and consumers must ask with the same
 * name. A single is built lazily on first lookup and then shared, while a factory builds anew per
 * lookup. Values read at build time, such as Koin properties and the Android context, must
 * therefore be available before the first lookup, not merely before loading.
 */
package app.di

import android.app.job.JobScheduler
import app.auth.AccessTokenDbDataSource
import app.auth.OIDCPrimaryIPCDataSource
import app.auth.OidcDiscoveryClient
import app.auth.RefreshTokenRepository
import app.security2.AppRequestClient
import app.security2.AppStateManager
import app.security2.DbUtils
import app.security2.ExcludedPackages
import app.security2.MagicValues
import app.security2.SignatureHelper
import app.security2.TokenJobScheduler
import app.security2.TrustedPackageChecker
import app.tokenstore.TokenDataSource
import auth.datasource.AuthDbDataSource
import auth.datasource.DestroyTokenImpl
import auth.datasource.DsAuthNetworkDataSource
import auth.datasource.PrimaryDbDataSource
import auth.datasource.PrimaryTokenGateway
import auth.datasource.TokenRepositoryProxy
import auth.token.TokenResultCodes
import auth.token.TokenService
import auth.token.TokenStore
import auth.token.TokenVerifier
import auth.tokennetwork.ChallengeResolver
import com.pelvaro.authmanagerlite.AMLClientDependencyWrapper
import com.pelvaro.authmanagerlite.AMLKoinProvider
import com.pelvaro.authmanagerlite.IAMLClientDependency
import com.pelvaro.authmanagerlite.network.AMLNetworkProvider
import com.pelvaro.authmanagerlite.network.contracts.ICookieJarProviderWrapper
import com.pelvaro.authmanagerlite.network.contracts.IHttpAMLCookieJarProvider
import com.pelvaro.authmanagerlite.network.contracts.IHttpClientProvider
import com.pelvaro.authmanagerlite.network.impl.AMLOkHttpClientCookieJarImpl
import com.pelvaro.authmanagerlite.network.impl.AMLOkHttpClientProviderImpl
import com.pelvaro.authmanagerlite.network.impl.CookieJarProviderWrapper
import java.security.KeyStore
import javax.crypto.KeyGenerator
import logging.Logger
import logging.Logger2
import loggers.Logger2Impl
import app.userinfo.UserInfoDbHelperImpl
import app.userinfo.UserInfoDbSource
import app.userinfo.UserInfoIpcDataSource
import com.google.gson.Gson
import com.pelvaro.util.LogBackend
import crypto.CryptoProvider
import datasource.UserInfoDataSource
import settings.KeyStoreSettings
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import parameters.emptyParametersHolder
import sqlutil.PlaceholderBuilder
import userinfo.UserInfoDbHelper
import userinfo.UserInfoRepository
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers as IoSchedulers
private val coreModule = module {
    single<Logger2> { Logger2Impl() }
    single { PlaceholderBuilder() }
    single<IHttpClientProvider> { AMLOkHttpClientProviderImpl() }
    single<IHttpAMLCookieJarProvider> { AMLOkHttpClientCookieJarImpl() }
    single<Logger> { LogBackend.logger() }
    // RxJava's io scheduler, injectable only by the name "schedulerIO"; an unqualified Scheduler
    // lookup does not match it.
    single<Scheduler>(named("schedulerIO")) { IoSchedulers.io() }
    single { ChallengeResolver() }
    single<TokenResultCodes> { DestroyTokenImpl() }
    // Three TokenService implementations sit under distinct names, so a lookup without one of
    // these exact qualifiers finds none of them.
    single<TokenService>(named("primaryDbDataSourceName")) { PrimaryDbDataSource() }
    single<TokenService>(named("secondaryDbDataSourceName")) { AuthDbDataSource() }
    single<TokenService>(named("secondaryTokenNwkDataSourceName")) { DsAuthNetworkDataSource() }
    single<TokenStore>(named("secondaryDbHelper")) { TokenRepositoryProxy() }
    single<TokenStore>(named("primaryDBHelper")) { PrimaryTokenGateway() }
    // The definitions here are prebuilt lambdas passed by reference, so the bound type comes from
    // their declared return type.
    single(definition = StorageSingleton)
    factory(definition = StorageFactory)
    // Each lookup builds a new verifier from the current scope and an empty parameters holder, so
    // parameters supplied at lookup time never reach it.
    factory<TokenVerifier>(named("primaryTokenIPCDataSourceName")) { PrimaryIpcDataSourceBean(this, emptyParametersHolder()) }
    factory<TokenVerifier>(named("primaryTokenOidcNwkDataSourceName")) { PrimaryOidcDataSourceBean(this, emptyParametersHolder()) }
    single { OidcDiscoveryClient() }
    single {
        // The property is read when this single is first resolved, so "retrofitBaseUrl" must be
        // set in Koin by then; the URL is then fixed for the shared provider.
        val url: String = getProperty("retrofitBaseUrl")
        AMLNetworkProvider(url)
    }
    // A factory hands out a new TrustedPackageChecker on every lookup rather than sharing one.
    factory { TrustedPackageChecker() }
    // get() resolves the constructor argument from the graph each time a new client is made.
    factory { AppRequestClient(get()) }
    single { DbUtils() }
    single { MagicValues() }
    single { SignatureHelper() }
    single { Gson() }
    // getSystemService(Class) needs androidContext() to have been registered at startup, or
    // resolution fails.
    single { androidContext().getSystemService(JobScheduler::class.java) }
    single { AppStateManager() }
    single { TokenJobScheduler() }
    single<UserInfoDbHelper>(named("userInfoDBHelperName")) { UserInfoDbHelperImpl() }
    single<UserInfoDataSource>(named("userInfoDbDataSourceName")) { UserInfoDbSource() }
    single<UserInfoDataSource>(named("userInfoIpcDataSourceName")) { UserInfoIpcDataSource() }
    single<UserInfoRepository>(named("userInfoRepositoryName")) { app.userinfo.UserInfoRepository() }
    single { RefreshTokenRepository() }
}
private val preferencesModule = module {
}
private val networkStackModule = module {
}
private val sessionModule = module {
}
private val cookieModule = module {
    single<ICookieJarProviderWrapper> { CookieJarProviderWrapper() }
}
private val httpModule = module {
}
private val dispatcherModule = module {
}
private val authModule = module {
}
private val tokenModule = module {
    // Both token sources are factories, so every lookup gets a fresh instance and no state carries
    // over between callers.
    factory<TokenDataSource>(named("oAuthTokenDbDataSourceName")) { AccessTokenDbDataSource() }
    factory<TokenDataSource>(named("oAuthTokenIPCDataSourceName")) { OIDCPrimaryIPCDataSource() }
}
private val analyticsModule = module {
}
private val loggerModule = module {
}
private val clientModule = module {
}

// The client dependency comes from a Koin property; the wrapper is registered beside it.
private val clientDependencyModule = module {
    // override = true lets this replace an earlier definition with the same qualifier; the !!
    // throws a NullPointerException if the provider has no Koin instance when this is first
    // resolved.
    single(named("amlClientDependency"), override = true) {
        AMLKoinProvider.getKoin()!!.getProperty<IAMLClientDependency>("amlClientDependencyProperty")
    }
    // The wrapper is bound under its own name as IAMLClientDependency, so it and the property
    // value can both be injected without clashing.
    single<IAMLClientDependency>(named("amlClientDependencyWrapper"), override = true) {
        AMLClientDependencyWrapper()
    }
}
private val keyStoreModule = module {
    // A KeyStore from getInstance is unloaded; a caller must call load(null) before reading
    // entries.
    single { KeyStore.getInstance("AndroidKeyStore") }
    // Being a single, this KeyGenerator is shared, so one caller's init settings stay in place for
    // the next caller unless it initializes again.
    single { KeyGenerator.getInstance("AES", "AndroidKeyStore") }
    single { KeyStoreSettings() }
    single { CryptoProvider() }
}
private val repositoryModule = module {
}
private val factoryModule = module {
    factory { ExcludedPackages() }
}
private val configModule = module {
}
private val dataModule = module {
}
private val appModule = module {
}

/**
 * Koin loads the modules in this order, which decides which definition wins where an override is
 * allowed.
 */
private val modules = arrayListOf(
    coreModule,
    preferencesModule,
    clientDependencyModule,
    networkStackModule,
    sessionModule,
    SessionModule,
    ServiceModule,
    cookieModule,
    httpModule,
    dispatcherModule,
    authModule,
    tokenModule,
    keyStoreModule,
    repositoryModule,
    factoryModule,
    clientModule,
    configModule,
    dataModule,
    appModule,
    loggerModule,
    analyticsModule
)

/**
 * The same mutable list is returned on every call, so a caller that changes it changes what later
 * callers get.
 */
fun getModules() = modules
