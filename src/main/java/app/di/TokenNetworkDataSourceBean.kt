package app.di

import auth.tokennetwork.TokenNetworkDataSourceBase
import org.koin.core.scope.Scope
import parameters.ParametersHolder
import store.TokenDataSource

/*
 * Factory definition creating the token network data source.
 */
internal val TokenNetworkDataSourceBean: Function2<Scope, ParametersHolder, TokenDataSource> = {
    _: Scope, _: ParametersHolder ->
    TokenNetworkDataSourceBase()
}
