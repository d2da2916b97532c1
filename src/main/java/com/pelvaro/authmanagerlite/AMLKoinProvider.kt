package com.pelvaro.authmanagerlite

import android.content.Context
import app.di.getModules
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.dsl.koinApplication

/**
 * Holds AuthManagerLite's own Koin application, apart from the host app's global one, so that the
 * token provider and the services in other processes can start it on their own.
 */
object AMLKoinProvider {
    private var koinApplication: KoinApplication? = null

    /**
     * Starts the Koin application with AuthManagerLite's modules; later calls keep the first one.
     */
    @JvmStatic
    @Synchronized
    fun initKoinWithContext(context: Context) {
        if (koinApplication != null) return
        koinApplication = koinApplication {
            androidContext(context)
            modules(getModules())
        }
    }

    /**
     * Null until initKoinWithContext has run.
     */
    @JvmStatic
    fun getKoin(): Koin? = koinApplication?.koin

    fun isInitialized(): Boolean = koinApplication != null
}
