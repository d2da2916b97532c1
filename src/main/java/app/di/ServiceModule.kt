package app.di

import app.customtab.CustomTabActivityHelper
import app.customtab.CustomTabsHelper
import org.koin.dsl.module

/**
 * Service module for dependency injection setup.
 *
 * Provides the custom tabs helper (new instance per request) and the
 * custom tab activity helper (singleton).
 */
val ServiceModule = module {
    // A new CustomTabsHelper is built per request, while the activity helper below is one shared
    // instance.
    factory {
        CustomTabsHelper()
    }

    single { CustomTabActivityHelper() }
}
