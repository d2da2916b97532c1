package app.di

import auth.datasource.PrimaryIpcDataSource
import org.koin.core.scope.Scope
import parameters.ParametersHolder
import auth.token.TokenVerifier as TokenDataSource

/*
 * Factory definition creating the primary IPC data source.
 */
internal val PrimaryIpcDataSourceBean: Function2<Scope, ParametersHolder, TokenDataSource> = {
    _: Scope, _: ParametersHolder ->
    PrimaryIpcDataSource()
}
