package app.di

import auth.AuthTokenRepository
import org.koin.core.scope.Scope
import parameters.ParametersHolder
import repository.TokenRepository

/*
 * Singleton definition creating the token repository.
 */
internal val TokenRepositoryBean: Function2<Scope, ParametersHolder, TokenRepository> = {
    _: Scope, _: ParametersHolder ->
    AuthTokenRepository()
}
