/*
 * Holds one isolated Koin container for the helper, built on the first start call and read back
 * through getKoin.
 */
package com.pelvaro.workspace.helper

import android.content.Context
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.Koin
import org.koin.core.logger.Level
import org.koin.core.module.Module
import org.koin.dsl.koinApplication

object KoinHolder {
    // Isolated Koin instance for the helper, created only once.
    private var koinWrapper: WHKoinWrapper? = null

    /**
     * Returns null until start has run.
     */
    fun getKoin(): Koin? {
        return koinWrapper?.koin
    }

    /**
     * Synchronized so concurrent calls build only one container; later calls keep the first one
     * and ignore their arguments.
     */
    @Synchronized
    fun start(context: Context, modules: List<Module>) {
        if (koinWrapper == null) {
            koinWrapper = koinApplication {
                androidLogger(Level.DEBUG)
                androidContext(context)
                modules(modules)
            }.let { WHKoinWrapper(it.koin) }
        }
    }

    data class WHKoinWrapper(val koin: Koin)
}
