package app.di

import auth.AuthRequestBuilder
import auth.AuthRequestCache
import org.koin.dsl.module
import auth.token.TokenResultCodes

/**
 * Request module for dependency injection setup.
 *
 * Provides factories for the auth request helpers and token result codes.
 */
val RequestModule = module {
    // Factories give each injection a fresh instance, so consumers never share builder or cache
    // state.
    factory {
        AuthRequestBuilder()
    }
    factory {
        TokenResultCodes()
    }
    factory {
        AuthRequestCache()
    }
}
