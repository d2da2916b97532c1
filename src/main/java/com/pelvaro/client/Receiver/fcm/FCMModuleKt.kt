/*
 * Declares Koin dependency-injection modules that wire the push-registration,
 * notification-parsing, scheduler and tunnel components. Factory entries build a new object on
 * each lookup and pass their scope and any call-site parameters to the create helpers. Single
 * entries are built once and reused. The parser adapters resolve a Moshi instance registered under
 * the name moshiParser, so that binding must be loaded in the same Koin context before these
 * adapters are first requested.
 */
package com.pelvaro.client.Receiver.fcm

import android.content.Context
import app.auth2.AuthServiceClient
import io.reactivex.schedulers.Schedulers as IoSchedulers
import com.pelvaro.client.Receiver.fcm.common.RemoteNotification
import com.pelvaro.client.Receiver.fcm.sdk.api.UserApi
import com.pelvaro.client.Receiver.mvpn.TunnelInitializer
import com.pelvaro.client.Receiver.repository.stores.api.storefront.UserDetailsService
import com.pelvaro.client.Receiver.util.HttpRequestBuilder
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.moshi.Moshi
import io.reactivex.android.schedulers.AndroidSchedulers
import org.koin.core.qualifier.named
import org.koin.dsl.module
import io.reactivex.Scheduler
val drsModules = module {

    // Both PushRegistrationContract bindings share one type, so callers must choose one by its
    // qualifier name; an unqualified get would find neither.
    factory<PushRegistrationContract>(named("deviceRegistrationSharedPrefDataSource")) {
        createPushDataSourceSharedPref(this, it)
    }
    factory<PushRegistrationContract>(named("deviceRegistrationSharedPrefNetworkSource")) {
        createPushDataSourceNetwork(this, it)
    }
    factory<PushRepository> {
        createPushRepository(this, it)
    }

    factory<AuthServiceClient> {
        createAuthManager(this, it)
    }
    factory<UserApi> {
        createUserApi(this, it)
    }
    factory<HttpRequestBuilder> {
        createDeviceRegistrationHelper(this, it)
    }
    factory<UserDetailsService>(named("userDetailService")) {
        createUserDetailsService(this, it)
    }

    // Kept as single, so each lookup returns the same FirebaseMessaging object.
    single<FirebaseMessaging>(named("firebaseInstance")) {
        FirebaseMessaging.getInstance()
    }
}

val notificationParserModule = module {
    single(named("remoteNotificationAdapter")) {
        get<Moshi>(named("moshiParser")).adapter(RemoteNotification::class.java)
    }

    single(named("mapOfStringAdapter")) {
        get<Moshi>(named("moshiParser")).adapter<Map<String, String>>(mapOfString)
    }
}

val schedulerModule = module {
    // Named, so consumers pick background IO or main-thread delivery explicitly.
    single<Scheduler>(named("defaultIOScheduler")) {
        IoSchedulers.io()
    }
    single<Scheduler>(named("defaultAndroidMainThread")) {
        AndroidSchedulers.mainThread()
    }
}

val tunnelModules = module {
    // parameters: the context and the initializer's callback, in that order
    factory<TunnelInitializer>(named("tunnelInitializerName")) { (context: Context, callback: TunnelInitializer.Callback) ->
        TunnelInitializer(context, callback)
    }
}
