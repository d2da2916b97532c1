/*
 * Declares the splash screen dependencies, each as a factory, so every lookup runs its block
 * again. Some blocks wrap singleton accessors, and some pull their arguments from Koin itself.
 */
@file:JvmName("SplashPresenterModulesKt")

package com.pelvaro.client.Receiver.di.modules

import org.koin.core.module.Module
import org.koin.dsl.module
import com.pelvaro.Receiver.managepolicy.PolicyClient
import com.pelvaro.client.Receiver.interactor.SplashUtils
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.storage.AmlTokenDataSource
import com.pelvaro.client.Receiver.repository.storage.StoreChangeListener
import com.pelvaro.client.Receiver.util.AppPreferences2
import com.pelvaro.client.Receiver.util.ManagePolicyStore
import com.pelvaro.client.Receiver.util.SplashNavigator
import com.pelvaro.client.Receiver.util.StoreUtil
import android.content.Context

val splashModules: Module = module(false, false) {
    factory<SplashNavigator> {
        SplashNavigator()
    }

    factory<StoreUtil> {
        // The first argument is resolved from the Koin container by the expected parameter type.
        StoreUtil(get(), CitrixApplication.getInstance())
    }

    factory<ManagePolicyStore> {
        ManagePolicyStore(AppPreferences2.getInstance())
    }

    factory<PolicyClient> {
        // Needs a Context definition, such as the one bound through androidContext when Koin is
        // started.
        PolicyClient.getInstance(get<Context>())
    }

    factory<StoreChangeListener> {
        // Callers asking for a StoreChangeListener receive a new AmlTokenDataSource each time.
        AmlTokenDataSource()
    }

    factory<SplashUtils> {
        SplashUtils()
    }
}
