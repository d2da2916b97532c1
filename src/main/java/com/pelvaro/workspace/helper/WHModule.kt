/*
 * Starts dependency injection for Workspace Helper exactly once, either through the shared Koin
 * starter or a local holder. It then stores the host's client-dependency provider as a Koin
 * property, so helper components can look it up later.
 */
package com.pelvaro.workspace.helper

import android.app.Application
import android.content.Context
import com.pelvaro.workspace.helper.model.IWHGetClientDependency
import koin.context.KoinStarter
import org.koin.android.ext.koin.androidContext

object WHModule {
    /**
     * Rejects Activity or other non-application contexts so Koin holds only the application-wide
     * context.
     */
    private fun requireApplicationContext(context: Context) {
        if (context !is Application) {
            throw IllegalArgumentException("WHModule should be initialized with application context")
        }
    }

    private var initialized = false

    /**
     * Synchronized so concurrent callers cannot start Koin twice; later calls return without doing
     * anything, even with different arguments.
     */
    @JvmStatic
    @Synchronized
    fun initialize(context: Context, useKoinStarter: Boolean, getClientDependency: IWHGetClientDependency) {
        if (!initialized) {
            requireApplicationContext(context)

            if (useKoinStarter) {
                KoinStarter.startKoin {
                    androidContext(context)
                    modules(WorkspaceHelper.INSTANCE.getHelperList())
                }
            } else {
                KoinHolder.start(context, WorkspaceHelper.INSTANCE.getHelperList())
            }

            // Both start paths are expected to leave a Koin instance in KoinHolder; if it is null,
            // this throws.
            val koinApplicationInstance = KoinHolder.getKoin()!!
            koinApplicationInstance.setProperty(
                "whGetClientDependencyProperty",
                getClientDependency
            )
            // Set only after setup finishes, so a failed call can be retried.
            initialized = true
        }
    }
}
