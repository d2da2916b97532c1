/*
 * Sets up the library once per process, under a lock. It checks that the context is an
 * Application, starts the module's Koin, stores the client dependency as a Koin property,
 * initializes WHModule and the token provider URIs, then installs the RxJava error handler.
 */
package com.pelvaro.authmanagerlite

import android.app.Application
import android.content.Context

import com.pelvaro.authmanagerlite.common.exceptions.AMLException
import com.pelvaro.authmanagerlite.sso.TokenContentProvider
import com.pelvaro.workspace.helper.WHModule

object AMLModule {
    private var isInitialized = false

    @JvmStatic
    @Synchronized
    fun init(context: Context, amlClientDependency: IAMLClientDependency) {
        // Enforce initialization with application context
        appContextPrecondition(context)

        // The context check runs first, so even repeated calls throw for non-application contexts.
        // A second dependency passed later is ignored.
        if (isInitialized) return

        AMLKoinProvider.initKoinWithContext(context)
        AMLKoinProvider.getKoin()!!.setProperty("amlClientDependencyProperty", amlClientDependency)

        WHModule.initialize(context, false, CookieJarClientDependencyProvider)

        TokenContentProvider.initUris(context)

        RxErrorHandlerModule.installRxErrorHandler()

        // The flag is set only after every step succeeds, so a throwing step lets the next call
        // retry from the start.
        isInitialized = true
    }

    // Enforce initialization with application context
    private fun appContextPrecondition(context: Context) {
        if (context !is Application) {
            throw AMLException("AML module must be initialized with application context")
        }
    }
}
