/*
 * Declares the Koin dependency-injection modules for the push-notification receiver, with the
 * string constants at the top serving as the qualifiers that tell same-typed bindings apart.
 * commonModules registers the Moshi instance under moshiParser, and notificationParserModule
 * resolves that instance to build its adapters, so both modules must be loaded for those adapters
 * to resolve. drsModules and tunnelModules hand out fresh instances per request, and some of those
 * factories take runtime parameters from the caller. The mapOfString type token at the bottom
 * gives Moshi the generic shape for the string-map adapter.
 */
package com.pelvaro.client.Receiver.fcm

import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import android.content.Context
import app.auth2.AuthServiceClient
import com.pelvaro.client.Receiver.common.AppPreferences
import com.pelvaro.client.Receiver.common.PendoSdkHelper
import com.pelvaro.client.Receiver.common.PreferenceWriter2
import com.pelvaro.client.Receiver.common.SharedPreferencesHelper
import com.pelvaro.client.Receiver.fcm.common.RemoteNotification
import com.pelvaro.client.Receiver.fcm.sdk.api.UserApi
import com.pelvaro.client.Receiver.mvpn.TunnelInitializer
import com.pelvaro.client.Receiver.repository.keystore.AndroidKeystoreCipher
import com.pelvaro.client.Receiver.repository.keystore.EncryptionService
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl
import com.pelvaro.client.Receiver.repository.stores.api.storefront.UserDetailsService
import com.pelvaro.client.Receiver.util.AppPreferences2
import com.pelvaro.client.Receiver.util.HttpRequestBuilder
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import flags.FeatureFlags
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import app.push.PushRegistrationRepository
import app.factory.ServiceLocator
import java.lang.reflect.ParameterizedType

/**
 * Koin matches qualifiers by these string values, not by the constant names, so every value here
 * must stay distinct or two bindings would collide.
 */
const val applicationId = "applicationId"
const val moshiParser = "moshiParser"
const val deviceRegistrationNetworkDataSource = "deviceRegistrationSharedPrefNetworkSource"
const val deviceRegistrationSharedPrefDataSource = "deviceRegistrationSharedPrefDataSource"
const val pendoFeatureIntro = "pendoFeatureIntro"
const val remoteNotificationAdapter = "remoteNotificationAdapter"
const val defaultIOScheduler = "defaultIOScheduler"
const val defaultAndroidMainThread = "defaultAndroidMainThread"
const val defaultSharedPreferences = "defaultSharedPreference"
const val androidPrivateSharedPreference = "androidPrivateSharedPreference"
const val mapOfStringAdapter = "mapOfStringAdapter"
const val firebaseInstance = "firebaseInstance"
const val tunnelInitializerName = "tunnelInitializerName"
const val userDetailService = "userDetailService"

/**
 * Both bindings have type Scheduler, so they can only be fetched with their qualifiers; an
 * unqualified get<Scheduler>() matches neither.
 */
var schedulerModule: Module = module {
    single<Scheduler>(named(defaultIOScheduler)) { Schedulers.io() }
    single<Scheduler>(named(defaultAndroidMainThread)) { AndroidSchedulers.mainThread() }
}
val notificationParserModule: Module = module {
    // The adapter is built on first resolution from the Moshi registered under moshiParser, then
    // reused as a singleton.
    single(named(remoteNotificationAdapter)) { get<Moshi>(named(moshiParser)).adapter(RemoteNotification::class.java) }
    // mapOfString is read only when this definition runs at resolution time, by which point the
    // file's top-level values are initialised.
    single(named(mapOfStringAdapter)) { get<Moshi>(named(moshiParser)).adapter<Map<String, String>>(mapOfString) }
}
val commonModules: Module = module {
    // The cast makes AppPreferences the bound type, so a request for SharedPreferencesHelper
    // itself finds nothing.
    single (named(defaultSharedPreferences)) { SharedPreferencesHelper() as AppPreferences }
    // get() fills the constructor argument by its type from the same graph.
    single { NotificationBuilderHelper(get()) }
    single<EncryptionService> {
        AndroidKeystoreCipher.getInstance()
    }
    // Adapter order matters: Moshi consults added adapters in the order given, so BooleanAdapter
    // is tried before KotlinJsonAdapterFactory for any type both can handle.
    single(named(moshiParser)) {
        Moshi
            .Builder()
            .add(BooleanAdapter)
            .add(KotlinJsonAdapterFactory())
            .build()
    }
    // Opens the app-private preferences file "fcmSharedPreference", distinct from the helper bound
    // under defaultSharedPreferences.
    single (named(androidPrivateSharedPreference)) {
        androidContext().getSharedPreferences("fcmSharedPreference", Context.MODE_PRIVATE)
    }
    single {
        AppPreferences2.getInstance()
    }
    single {
        FeatureFlags.getInstance()
    }
    single<IStoreRepository> {
        StoreRepositoryImpl.getInstance()
    }
    // Named so this plain String does not clash with any other String binding.
    single(named(applicationId)) { androidContext().packageName }
    single(named(pendoFeatureIntro)) { PendoSdkHelper() as PreferenceWriter2 }
}
val drsModules: Module = module {
    // Factories return a new instance on every request; the two PushRegistrationContract bindings
    // are told apart only by their qualifiers.
    factory(named(deviceRegistrationSharedPrefDataSource)) { PushDataSourceSharedPref() as PushRegistrationContract }
    factory(named(deviceRegistrationNetworkDataSource)) { PushDataSourceNetwork() as PushRegistrationContract }
    factory { PushRepository() as PushRegistrationRepository }
    // Delegates to ServiceLocator on each request, so instance sharing is decided there rather
    // than by Koin.
    factory<AuthServiceClient> { ServiceLocator.getDataStore() }
    // UserApi is created from two String parameters passed in by the caller
    factory { (first: String, second: String) -> UserApi(first, second) }
    factory { HttpRequestBuilder() }
    factory(named(userDetailService)) { UserDetailsService() }
    single(named(firebaseInstance)) { FirebaseMessaging.getInstance() }
}

/**
 * Resolving requires parametersOf(context, listener) in that order, and each call builds a new
 * TunnelInitializer.
 */
val tunnelModules: Module = module {
    // parameters: the context and the initializer's callback, in that order
    factory<TunnelInitializer>(named(tunnelInitializerName)) { (context: Context, callback: TunnelInitializer.TunnelListener) ->
        TunnelInitializer(context, callback)
    }
}

 /**
  * Moshi needs this reflective type because Map<String, String> loses its type arguments at
  * runtime; a plain Map class would not describe the keys and values.
  */
 val mapOfString: ParameterizedType = Types.newParameterizedType(
     MutableMap::class.java,
     String::class.java,
     String::class.java,
 )
